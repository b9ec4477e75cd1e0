/*
 * Checks the main screen's deck list. Each test starts the host, opens MainActivity through
 * TableTest.startMain, then taps deck rows or writes remote settings to FirebaseDatabase. It calls
 * settle so the app's listeners and loaders run before it checks the views, adapters, cache files
 * or the analytics log. The listed helper checks DecksAdapter's ordering on its own, by building
 * an adapter over a plain list of Deck objects.
 */
package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static com.alrirex.metacards.ui.activities.LoginActivityTest.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.ui.DecksAdapter;
import com.alrirex.metacards.ui.ImageViewTwoState;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeckListTest {
    /**
     * A new main screen for every test, created in setUp after the host is started.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test gets a newly started host and a new main screen
        // rather than one left over from an earlier test.
        startHost();
        main = TableTest.startMain();
    }

    /**
     * Only rows the recycler has laid out have a view holder; for any other position
     * findViewHolderForAdapterPosition returns null and this throws NullPointerException.
     */
    private View deckItem(int position) {
        return main.deckRecycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tapOnDeckShowsItsCardsFaceDown() throws Exception {
        deckItem(0).findViewById(R.id.deck).performClick();
        // The wait lets the tapped deck's cards load into the bottom strip before the panel and
        // the card count are checked.
        settle(500);
        assertEquals(View.VISIBLE, main.bottomSlidingPanel.getVisibility());
        assertEquals(4, main.cardAdapter.getItemCount());
        ImageViewTwoState card = TableTest.firstStripCard(main);
        // The pattern accepts any of the deck's four file numbers, so the check does not depend on
        // which card comes first in the strip.
        assertTrue(card.getImageLink(1).matches("gs://app-bucket.example/decks/forest/forest_00[1-4].jpg"));
        assertTrue(card.hasBothBitmaps());
        // State 0 is the face-down state the test name asserts, even though both the front and
        // back bitmaps are already loaded.
        assertEquals(0, card.getState());
    }

    @Test
    public void tapOnLockedDeckAsksToSignIn() throws Exception {
        // Position 2 is the deck stored as locked, so the tap shows the sign-in dialog, which is
        // found by its message text.
        deckItem(2).findViewById(R.id.deck).performClick();
        AlertDialog dialog = (AlertDialog) dialogWith(main.getString(R.string.auth_available_message));
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short settle lets the positive button's click request the login screen before the
        // next started activity is read.
        settle(10);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoButtonShowsDescriptionOrNotFound() throws Exception {
        // Position 1 has a stored description, which the info dialog shows and keeps visible.
        deckItem(1).findViewById(R.id.info_deck_button).performClick();
        settle(100);
        Dialog info = ShadowDialog.getLatestDialog();
        TextView description = info.findViewById(R.id.deck_description);
        assertEquals("Waves and shores: cards about change.", description.getText().toString());
        assertEquals(View.VISIBLE, description.getVisibility());

        // Writing null removes the node in the Realtime Database, so the deck at position 0 has no
        // info entry left and its dialog must fall back to the not-found text.
        FirebaseDatabase.getInstance().getReference("decks_info/forest").setValue(null);
        deckItem(0).findViewById(R.id.info_deck_button).performClick();
        settle(100);
        description = ShadowDialog.getLatestDialog().findViewById(R.id.deck_description);
        assertEquals("Not found", description.getText().toString());
    }

    @Test
    public void remoteMessageShowsAndLogsItsDismissal() throws Exception {
        // Writing a remote message makes the app show it in a dialog; the dialog is found by its
        // text, not by its type.
        FirebaseDatabase.getInstance().getReference("settings/message").setValue("New decks soon");
        settle(100);
        Dialog message = dialogWith("New decks soon");
        assertNotNull(message);
        message.dismiss();
        settle(10);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Only the newest entry is checked, so the dismissal must be the last event logged under
        // that tag after the dialog closes.
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("event remote_dismiss"));
    }

    @Test
    public void cacheExpirationLaterThanTheCacheClearsOlderImages() throws Exception {
        File cache = new File(main.getCacheDir(), "temp");
        // The time the cache was made, read from default preferences, or 0 if it was never stored;
        // both file ages are set relative to it.
        long created = PreferenceManager.getDefaultSharedPreferences(main).getLong("cache_created", 0);
        File old = new File(cache, "old");
        File fresh = new File(cache, "fresh");
        // createNewFile returns false if the file exists or the temp directory is missing, so the
        // test relies on that directory already being there.
        assertTrue(old.createNewFile() && old.setLastModified(created + 1000));
        assertTrue(fresh.createNewFile() && fresh.setLastModified(created + 5000));

        // An expiration one millisecond before the cache was made removes nothing, so the older
        // file must survive.
        FirebaseDatabase.getInstance().getReference("settings/cacheExpiration").setValue(created - 1);
        settle(20);
        assertTrue(old.exists());
        // With expiration at created+3000, the file dated created+1000 is older and goes, while
        // the one dated created+5000 is newer and stays.
        FirebaseDatabase.getInstance().getReference("settings/cacheExpiration").setValue(created + 3000);
        settle(20);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void deckAddedToTheLocalStoreJoinsTheList() throws Exception {
        // A fifth deck with id 2000 is written to the local store; the settle lets the list pick
        // it up and mark it available.
        UserDecksTest.addLocalDeck(2000, "lake");
        settle(300);
        assertEquals(5, main.deckAdapter.getItemCount());
        assertTrue(main.deckAdapter.findDeck(2000).isAvailable());
    }

    /** The ids in the order the deck list shows them; deck 41 is locked. */
    private List<Integer> listed(int... given) {
        List<Deck> decks = new ArrayList<>();
        for (int id : given) {
            Deck deck = new Deck();
            deck.setId(id);
            // Every id but 41 is marked available, so only 41 takes the locked position.
            deck.setAvailable(id != 41);
            decks.add(deck);
        }
        // The adapter is built only for its side effect: the ids are read back from the same list,
        // so the check relies on the constructor reordering that list in place.
        new DecksAdapter(decks, main);
        List<Integer> ids = new ArrayList<>();
        for (Deck deck : decks) ids.add(deck.getId());
        return ids;
    }

    @Test
    public void availableDecksKeepTheIdSortOrderAheadOfLockedOnes() {
        // 2003 is above 1000 and leads, 42, 43 and 44 follow by id, and locked 41 is last even
        // though it arrived first.
        assertEquals(Arrays.asList(2003, 42, 43, 44, 41), listed(41, 42, 43, 44, 2003));
        // Decks above 1000 come first whatever order they arrive in, then the others by id.
        assertEquals(Arrays.asList(1001, 2003, 1, 2), listed(2003, 1, 2, 1001));
    }
}
