package com.alrirex.metacards.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.utils.FileUtils;

import io.reactivex.c_2;
import io.reactivex.d_2;
import io.reactivex.e_2;
import io.reactivex.g;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Owns the local SQLite file "cards.db"; the app reads and writes its rows through the content
 * provider.
 */
public class CardsDatabase extends SQLiteOpenHelper {
    private Context context;

    public CardsDatabase(Context context) {
        // Version 1 with an empty onUpgrade: a schema change needs both a version bump and upgrade
        // code, or existing installs keep their old tables.
        super(context, "cards.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Create a table to hold decks data
        String SQL_CREATE_DECKS_TABLE = "CREATE TABLE IF NOT EXISTS local_decks (id_ext INTEGER, name TEXT, folder_name TEXT, count INTEGER)";
        // No primary key; id_ext stays unique only through insertDeck's last-id-plus-one rule.
        sqLiteDatabase.execSQL(SQL_CREATE_DECKS_TABLE);

        final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS description (id_ext INTEGER, description TEXT)";
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public void queryDecks(final DecksQueryCallback callback) {
        // Builds a Deck from every local_decks row. A null or empty cursor yields an empty list.
        c_2<List<Deck>> source = c_2.a(new e_2<List<Deck>>() {
            @Override
            public void subscribe(d_2<List<Deck>> e) throws Exception {
                Cursor cursor = context.getContentResolver().query(
                        DeckContract.DeckEntry.DECKS_URI,
                        null,
                        null,
                        null,
                        null);
                List<Deck> decks = new ArrayList<>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(
                                cursor.getColumnIndex("id_ext"));
                        String name = cursor.getString(
                                cursor.getColumnIndex("name"));
                        String folder = cursor.getString(
                                cursor.getColumnIndex("folder_name"));
                        int count = cursor.getInt(cursor.getColumnIndex("count"));
                        Deck deck = new Deck();
                        deck.setId(id);
                        deck.setName(name);
                        deck.setCount(count);
                        // Local decks are always available.
                        deck.setAvailable(true);
                        deck.setBackImage(folder + "/back.jpg");
                        // Front files are zero-based and padded to three digits. Count 3 and name
                        // "sea" give sea_000.jpg, sea_001.jpg and sea_002.jpg.
                        List<String> frontImages = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            frontImages.add(String.format(Locale.getDefault(),"%s/%s_%03d.jpg",
                                    folder, name, i));
                        }
                        deck.setFrontImages(frontImages);
                        decks.add(deck);
                    } while (cursor.moveToNext());
                    cursor.close();
                    e.a(decks);
                } else e.a(decks);
            }
        });
        g<List<Deck>> observer = new g<List<Deck>>() {
            @Override
            public void a_(List<Deck> decks) {
                callback.onDecksQueried(decks);
            }

            @Override
            public void a(io.reactivex.b.b disposable) {

            }

            @Override
            public void a(Throwable throwable) {

            }

            @Override
            public void k_() {

            }
        };
        source
                .b(io.reactivex.f.a_2.a())
                .a(io.reactivex.a.b.a_2.a())
                .a(observer);
    }

    Uri insertDeck(Deck deck) {
        String name = deck.getName();
        String folder = FileUtils.getDeckFolderPath(context, name);

        // get last saved id
        String[] projection = {"id_ext"};
        // The last row's id_ext plus one becomes the new id, e.g. 2004 gives 2005. An empty table
        // starts at 2000, the range DeckRepository.addDeck treats as local.
        Cursor cursor = context.getContentResolver().query(DeckContract.DeckEntry.DECKS_URI, projection, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            deck.setId(cursor.getInt(cursor.getColumnIndex("id_ext")) + 1);
        } else deck.setId(2000);
        if (cursor != null) cursor.close();

        ContentValues values = new ContentValues();
        values.put("id_ext", deck.getId());
        values.put("name", deck.getName());
        values.put("folder_name", folder);
        values.put("count", deck.getCount());

        return context.getContentResolver().insert(DeckContract.DeckEntry.DECKS_URI, values);
    }

    Uri insertDescription(Deck deck, String description) {
        int extId = deck.getId();
        String title = deck.getName();
        ContentValues values = new ContentValues();
        values.put("id_ext", extId);
        values.put("name", title);
        values.put("description", description);
        return context.getContentResolver().insert(DeckContract.DescriptionEntry.DESCRIPTION_URI, values);
    }

    /**
     * True when at least one row with this id_ext changed; an unknown id gives false.
     */
    public boolean updateDeckCount(Deck deck) {
        ContentValues values = new ContentValues();
        values.put("count", deck.getCount());
        Uri uri = DeckContract.DeckEntry.DECKS_URI.buildUpon()
                .appendPath(Integer.toString(deck.getId())).build();
        int updated = context.getContentResolver().update(uri, values, null, null);
        return updated > 0;
    }

    public interface DecksQueryCallback {
        public void onDecksQueried(List<Deck> decks);
    }
}
