/*
 * Checks the decks content provider through the app's ContentResolver, with rows written by
 * CardsDatabase. The tests cover id assignment for local decks, description rows linked by id_ext,
 * updates and deletes by id with change notifications, and refusal of URIs the provider does not
 * serve.
 */
package com.alrirex.metacards.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.alrirex.metacards.data.model.Deck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecksProviderTest {
    private CardsDatabase database;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        database = new CardsDatabase(RuntimeEnvironment.getApplication());
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static Deck deck(String name, int count) {
        Deck deck = new Deck();
        deck.setName(name);
        deck.setCount(count);
        return deck;
    }

    /**
     * Returns the named column of every row, in cursor order, as strings. try-with-resources
     * closes the cursor on exit.
     */
    private List<String> column(Uri uri, String name) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        return values;
    }

    @Test
    public void decksGetTheNextLocalIdAndTheirDescriptions() {
        Deck lake = deck("lake", 2);
        // insertDeck writes the assigned id back into the Deck object, and insertDescription then
        // uses that id to link the text.
        database.insertDeck(lake);
        // The returned URI ends in the new description row's id, which is 1 for the first row.
        assertEquals(DeckContract.DescriptionEntry.DESCRIPTION_URI + "/1",
                database.insertDescription(lake, "Still water").toString());
        Deck hill = deck("hill", 1);
        database.insertDeck(hill);
        // Local deck ids start at 2000 and rise by one for each insert, so the second deck gets
        // 2001.
        assertEquals(2000, lake.getId());
        assertEquals(2001, hill.getId());
        assertEquals(2, column(DeckContract.DeckEntry.DECKS_URI, "id_ext").size());
        assertEquals("Still water", column(DeckContract.DescriptionEntry.DESCRIPTION_URI, "description").get(0));
        // id_ext carries the deck's local id, linking the description to the deck row with id
        // 2000.
        assertEquals("2000", column(DeckContract.DescriptionEntry.DESCRIPTION_URI, "id_ext").get(0));
    }

    @Test
    public void updateAndDeleteGoByIdAndNotifyObservers() {
        final List<Uri> changes = new ArrayList<>();
        // Passing true also delivers changes made on URIs below DECKS_URI to this observer.
        resolver.registerContentObserver(DeckContract.DeckEntry.DECKS_URI, true,
                new ContentObserver(new android.os.Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        Deck lake = deck("lake", 2);
        database.insertDeck(lake);
        lake.setCount(5);
        assertTrue(database.updateDeckCount(lake));
        assertEquals("5", column(DeckContract.DeckEntry.DECKS_URI, "count").get(0));
        // With an id that has no row, the update touches nothing and returns false.
        lake.setId(2999);
        assertFalse(database.updateDeckCount(lake));

        assertEquals(1, resolver.delete(Uri.withAppendedPath(DeckContract.DeckEntry.CONTENT_URI, "2000"), null, null));
        assertEquals(0, column(DeckContract.DeckEntry.DECKS_URI, "id_ext").size());
        // Observers are called through a main-looper handler, so the looper must be run before the
        // changes are counted.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, changes.size());
    }

    @Test
    public void otherUrisAreRefused() {
        try {
            // Queries serve only the whole deck table; a URI with a deck id appended is refused.
            resolver.query(Uri.withAppendedPath(DeckContract.DeckEntry.DECKS_URI, "5"), null, null, null, null);
            fail("a single deck cannot be queried");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // Deleting the whole table is refused; deletes work only through CONTENT_URI with one
            // id appended.
            resolver.delete(DeckContract.DeckEntry.DECKS_URI, null, null);
            fail("decks are deleted one by id");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // An unknown path under the same authority is refused for inserts.
            resolver.insert(Uri.parse("content://com.alrirex.metacards/cards"), new ContentValues());
            fail("no such table");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
