package com.alrirex.metacards.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class DeckContract{

    /**
     * Base URI of this app's provider. Both nested classes append "decks", so their DECKS_URI
     * values are equal.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.alrirex.metacards");

    public static class DeckEntry implements BaseColumns {

        public static final Uri DECKS_URI = CONTENT_URI.buildUpon().appendPath("decks").build();
    }

    public static class DeckItems implements BaseColumns {

        public static final Uri DECKS_URI = CONTENT_URI.buildUpon().appendPath("decks").build();
    }

}
