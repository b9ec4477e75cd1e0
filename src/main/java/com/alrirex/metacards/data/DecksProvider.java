/*
 * Content provider over the CardsDatabase tables for the authority com.alrirex.metacards. Code 100
 * addresses the whole decks table, 101 one deck by its id_ext and 102 the description table. Query
 * and insert accept 100 and 102, update and delete accept only 101, and any other URI throws
 * UnsupportedOperationException. Every change notifies observers of the affected URI, and returned
 * cursors are registered for notifications on the queried URI.
 */
package com.alrirex.metacards.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class DecksProvider extends ContentProvider {
    /**
     * Built during field initialisation, so matching works before onCreate runs.
     */
    private UriMatcher uriMatcher = buildUriMatcher();
    private CardsDatabase database;

    private static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.alrirex.metacards", "decks", 100); // all decks
        uriMatcher.addURI("com.alrirex.metacards", "decks/#", 101); // single deck by id
        uriMatcher.addURI("com.alrirex.metacards", "description", 102); // descriptions
        return uriMatcher;
    }

    /**
     * For a single deck the caller's selection is replaced by an id_ext match on the last path
     * segment.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = uriMatcher.match(uri);
        switch (code) {
            case 101:
                // The # pattern matches only digits, and the parse then drops leading zeros:
                // "decks/007" selects id_ext "7".
                String itemId = Integer.toString(Integer.parseInt(uri.getLastPathSegment()));
                selection = "id_ext=?";
                selectionArgs = new String[]{itemId};
                break;
            default:
                throw new UnsupportedOperationException("Unsupported delete URI " + uri);
        }
        int deleted = database.getWritableDatabase().delete("local_decks", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int code = uriMatcher.match(uri);
        Uri uriInsert;
        switch (code) {
            case 100:
                // SQLiteDatabase.insert yields the rowid, or -1 when the insert fails, and that
                // number becomes the last path segment of the returned URI.
                long _id = database.getWritableDatabase().insert("local_decks", null, contentValues);
                uriInsert = DeckContract.DeckEntry.DECKS_URI.buildUpon().appendPath(Long.toString(_id)).build();
                break;
            case 102:
                _id = database.getWritableDatabase().insert("description", null, contentValues);
                uriInsert = DeckContract.DescriptionEntry.DESCRIPTION_URI.buildUpon().appendPath(Long.toString(_id)).build();
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uriInsert, null);
        return uriInsert;
    }

    /**
     * Only the helper is created here; the database file is opened on the first readable or
     * writable request.
     */
    @Override
    public boolean onCreate() {
        database = new CardsDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retCursor;
        int code = uriMatcher.match(uri);
        switch (code) {
            case 100:
                retCursor = database.getReadableDatabase().query(
                        "local_decks",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case 102:
                retCursor = database.getReadableDatabase().query(
                        "description",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }

        // Lets the cursor be told when notifyChange is sent for this URI, as insert, update and
        // delete do.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    /**
     * Only a single deck by id can be updated; the caller's selection and arguments are replaced
     * just as in delete.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = uriMatcher.match(uri);
        switch (code) {
            case 101:
                String itemId = Integer.toString(Integer.parseInt(uri.getLastPathSegment()));
                selection = "id_ext=?";
                selectionArgs = new String[]{itemId};
                break;
            default:
                throw new UnsupportedOperationException("Unsupported delete URI " + uri);
        }
        int updated = database.getWritableDatabase().update("local_decks", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return updated;
    }
}
