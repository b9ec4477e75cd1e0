/*
 * SQLite helper for decks kept on the device, with two tables, local_decks and description, both
 * keyed by id_ext without a primary key. Its reads and writes do not use the helper's own handle
 * but go through the content resolver with DeckContract URIs, and so through the provider that
 * owns another instance of this helper. queryDecks turns rows into Deck objects off the main
 * thread. insertDeck assigns the next id and stores that id on the passed deck, which
 * insertDescription then reuses, so insertDescription must run after insertDeck for the same deck.
 * updateDeckCount changes one deck's count by id.
 */
package com.alrirex.metacards.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.utils.DeckFiles;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CardsDatabase extends SQLiteOpenHelper {
    /**
     * Used to reach the content resolver and to resolve the deck folder through DeckFiles.
     */
    private Context context;

    public CardsDatabase(Context context) {
        // Database file cards.db at version 1; onUpgrade does nothing, so raising the version by
        // itself changes no schema.
        super(context, "cards.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Create a table to hold decks data
        String SQL_CREATE_DECKS_TABLE = "CREATE TABLE IF NOT EXISTS local_decks (id_ext INTEGER, name TEXT, folder_name TEXT, count INTEGER)";
        sqLiteDatabase.execSQL(SQL_CREATE_DECKS_TABLE);

        final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS description (id_ext INTEGER, description TEXT)";
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    /**
     * Every row becomes an available Deck whose image paths are derived from folder_name, name and
     * count; the list reaches the callback on the main thread.
     */
    public void queryDecks(final DecksQueryCallback callback) {
        Observable<List<Deck>> source = Observable.create(new ObservableOnSubscribe<List<Deck>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Deck>> e) throws Exception {
                Cursor cursor = context.getContentResolver().query(
                        DeckContract.DeckEntry.DECKS_URI,
                        null,
                        null,
                        null,
                        null);
                List<Deck> decks = new ArrayList<>();
                // A null or empty cursor still emits an empty list, so the callback fires with no
                // decks rather than not at all.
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
                        deck.setAvailable(true);
                        // Front images are numbered from 0 with three digits: folder "/d/Moon",
                        // name "Moon", count 3 gives Moon_000.jpg, Moon_001.jpg and Moon_002.jpg
                        // inside that folder, next to back.jpg.
                        deck.setBackImage(folder + "/back.jpg");
                        List<String> frontImages = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            frontImages.add(String.format(Locale.getDefault(),"%s/%s_%03d.jpg",
                                    folder, name, i));
                        }
                        deck.setFrontImages(frontImages);
                        decks.add(deck);
                    } while (cursor.moveToNext());
                    cursor.close();
                    // Only onNext is emitted; an exception thrown while querying goes to the
                    // observer's empty onError, and the callback is not called.
                    e.onNext(decks);
                } else {
                    if (cursor != null) cursor.close();
                    e.onNext(decks);
                }
            }
        });
        Observer<List<Deck>> observer = new Observer<List<Deck>>() {
            @Override
            public void onNext(List<Deck> decks) {
                callback.onDecksQueried(decks);
            }

            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onComplete() {

            }
        };
        // The query runs on the io scheduler and the callback is delivered on the Android main
        // thread.
        source
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * The new id is one more than id_ext of the last row the cursor returns, or 2000 when there
     * are no rows: last row 2003 gives 2004. Returns the URI the provider builds for the inserted
     * row.
     */
    Uri insertDeck(Deck deck) {
        String name = deck.getName();
        String folder = DeckFiles.getDeckDir(context, name);

        // get last saved id
        String[] projection = {"id_ext"};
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

    /**
     * Uses deck.getId(), so the id must already have been set by insertDeck.
     */
    Uri insertDescription(Deck deck, String description) {
        ContentValues values = new ContentValues();
        values.put("id_ext", deck.getId());
        values.put("description", description);
        return context.getContentResolver().insert(DeckContract.DescriptionEntry.DESCRIPTION_URI, values);
    }

    /**
     * Targets decks/<id>, which the provider turns into an id_ext match; returns true when at
     * least one row changed.
     */
    public boolean updateDeckCount(Deck deck) {
        ContentValues values = new ContentValues();
        values.put("count", deck.getCount());
        Uri uri = DeckContract.DeckEntry.DECKS_URI.buildUpon()
                .appendPath(Integer.toString(deck.getId())).build();
        int updated = context.getContentResolver().update(uri, values, null, null);
        return updated > 0;
    }

    /**
     * Receives the list built by queryDecks, on the main thread.
     */
    public interface DecksQueryCallback {
        public void onDecksQueried(List<Deck> decks);
    }
}
