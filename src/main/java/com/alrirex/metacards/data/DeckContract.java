package com.alrirex.metacards.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class DeckContract{

    /**
     * Base URI of this app's provider. DeckEntry and DeckItems both append "decks", so their
     * DECKS_URI values are equal.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.alrirex.metacards");

    public static class DeckEntry implements BaseColumns {

        public static final Uri DECKS_URI = DeckContract.CONTENT_URI.buildUpon().appendPath("decks").build();

        // The decks URI, so CONTENT_URI/<id> matches the provider's decks/#.
        public static final Uri CONTENT_URI = DECKS_URI;
    }

    public static class DescriptionEntry implements BaseColumns {

        public static final Uri DESCRIPTION_URI = DeckContract.CONTENT_URI.buildUpon().appendPath("description").build();
    }

    public static class DeckItems implements BaseColumns {

        public static final Uri DECKS_URI = CONTENT_URI.buildUpon().appendPath("decks").build();
    }

}
