/*
 * Checks the preview screen of a user-made deck. setUp signs in a local user, saves a deck of
 * three solid cards with DeckImageSaver and polls CardsDatabase until the deck can be read back.
 * It then opens UserDeckPreviewActivity with that Deck as the "deck" extra. Tests add cards
 * through the grid's last slot and delete them with a card's delete button. They then check the
 * count column of the stored deck row, the grid size and the colour inside each numbered jpg file.
 * Native graphics mode is needed because the colour checks read real pixels from the encoded
 * files.
 */
package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.BLUE;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.GREEN;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.RED;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.YELLOW;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.assertColour;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.picture;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.pickCards;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.solid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.CardsDatabase;
import com.alrirex.metacards.data.DeckContract;
import com.alrirex.metacards.data.DeckImageSaver;
import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.presenter.CardSaver;
import com.alrirex.metacards.utils.DeckFiles;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeckPreviewTest {
    /**
     * Opaque ARGB colours for the cards added by the tests, kept apart from the four colours that
     * come from CreateDeckTest.
     */
    private static final int MAGENTA = 0xffff00ff, CYAN = 0xff00ffff;
    private UserDeckPreviewActivity preview;

    @Before
    public void setUp() throws Exception {
        startHost();
        FirebaseAuth.getInstance().signInLocalUser("ann@example.com");
        Context context = RuntimeEnvironment.getApplication();
        // The callbacks ignore the outcome; setUp learns the deck exists by polling the database
        // instead.
        new DeckImageSaver(context, new CardSaver.SaveCallback() {
            public void onSaved(String deckName) { }
            public void onSaveFailed(String deckName) { }
        }).saveCards("sea_glass", "Still water", solid(20, 30, YELLOW),
                Arrays.asList(solid(20, 30, RED), solid(20, 30, GREEN), solid(20, 30, BLUE)));
        // A one-element array lets the lambda hand the deck out, since a lambda can only capture
        // effectively final locals.
        final Deck[] deck = new Deck[1];
        new CardsDatabase(context).queryDecks(decks -> deck[0] = decks.get(0));
        // Up to 200 rounds of 10 ms each, so about two seconds; if the query never answers, the
        // intent carries a null deck.
        for (int wait = 0; wait < 200 && deck[0] == null; wait++) settle(10);
        Intent open = new Intent(context, UserDeckPreviewActivity.class).putExtra("deck", deck[0]);
        // setup drives create, start and resume; the settle that follows lets the card grid fill.
        preview = Robolectric.buildActivity(UserDeckPreviewActivity.class, open).setup().get();
        settle(200);
    }

    private View item(int position) {
        RecyclerView grid = preview.findViewById(R.id.view_cards_recycler);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Only the first row is read, so this assumes the saved deck is the only one stored.
     */
    private int storedCount() {
        try (Cursor row = preview.getContentResolver().query(DeckContract.DeckEntry.DECKS_URI, null, null, null, null)) {
            row.moveToFirst();
            return row.getInt(row.getColumnIndex("count"));
        }
    }

    private File file(int index) {
        // Indexes are zero-padded to three digits, e.g. index 4 gives sea_glass_004.jpg.
        return new File(DeckFiles.getDeckDir(preview, "sea_glass"), String.format("sea_glass_%03d.jpg", index));
    }

    private void delete(int position) throws Exception {
        item(position).findViewById(R.id.delete_card).performClick();
        settle(100);
    }

    private void add(Uri... pictures) throws Exception {
        RecyclerView grid = preview.findViewById(R.id.view_cards_recycler);
        // The last grid item is the add slot, found by counting the adapter's items and
        // subtracting one.
        item(grid.getAdapter().getItemCount() - 1).findViewById(R.id.add_card_view).performClick();
        // The pictures are fed back as the picker's result for the add request.
        pickCards(preview, pictures);
        settle(100);
    }

    @Test
    public void addsAndDeletesKeepCardsFilesAndCountInStep() throws Exception {
        // Trace: red, green and blue plus yellow and magenta makes 5. Two deletes at position 1
        // remove green and then blue, leaving red, yellow and magenta, so 3. Adding cyan gives 4.
        add(picture("yellow.png", 40, 60, YELLOW), picture("magenta.png", 40, 60, MAGENTA));
        assertEquals(5, storedCount());
        delete(1);
        delete(1);
        assertEquals(3, storedCount());
        add(picture("cyan.png", 40, 60, CYAN));

        assertEquals(4, storedCount());
        // The grid holds the four cards plus the add slot.
        assertEquals(5, ((RecyclerView) preview.findViewById(R.id.view_cards_recycler)).getAdapter().getItemCount());
        int[] colours = {RED, YELLOW, MAGENTA, CYAN};
        // The files must have been renumbered with no gaps, so file index i holds the colour of
        // card i in the grid.
        for (int i = 0; i < colours.length; i++) assertColour(colours[i], file(i));
        assertFalse(file(4).exists());
        assertNotNull(item(4).findViewById(R.id.add_slot));
    }

    @Test
    public void cardOpensTheCropEditorOnItsOwnFileAfterADelete() throws Exception {
        // After red is deleted, green and blue must become files 0 and 1.
        delete(0);
        item(1).findViewById(R.id.add_card_view).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(1001, crop.requestCode);
        // The tap on the card at position 1 must start the crop editor with request code 1001 on
        // file 1, its new name after the delete, not the name it had before.
        assertTrue(crop.intent.getExtras().toString().contains(file(1).getPath()));
    }
}
