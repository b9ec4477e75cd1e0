package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.picture;
import static com.alrirex.metacards.ui.activities.CreateDeckTest.pickCards;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeckPreviewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UserDeckPreviewActivity preview;

    @Before
    public void setUp() throws Exception {
        startHost();
        // As on a device, no '_' before the file names: DeckFiles.parseImageIndex reads the first one.
        ShadowEnvironment.setExternalStoragePublicDirectory(folder.newFolder("storage").toPath());
        FirebaseAuth.getInstance().signInLocalUser("ann@example.com");
        Context context = RuntimeEnvironment.getApplication();
        Bitmap card = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        new DeckImageSaver(context, new CardSaver.SaveCallback() {
            public void onSaved(String deckName) { }
            public void onSaveFailed(String deckName) { }
        }).saveCards("lake", "Still water", card, Arrays.asList(card, card));
        final Deck[] lake = new Deck[1];
        new CardsDatabase(context).queryDecks(decks -> lake[0] = decks.get(0));
        settle(50);
        Intent open = new Intent(context, UserDeckPreviewActivity.class).putExtra("deck", lake[0]);
        preview = Robolectric.buildActivity(UserDeckPreviewActivity.class, open).setup().get();
        settle(200);
    }

    private View item(int position) {
        RecyclerView grid = preview.findViewById(R.id.view_cards_recycler);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private int storedCount() {
        try (Cursor row = preview.getContentResolver().query(DeckContract.DeckEntry.DECKS_URI, null, null, null, null)) {
            row.moveToFirst();
            return row.getInt(row.getColumnIndex("count"));
        }
    }

    private String[] files() {
        String[] names = new File(DeckFiles.getDeckDir(preview, "lake")).list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void addedImageIsSavedAsTheNextIndex() throws Exception {
        RecyclerView grid = preview.findViewById(R.id.view_cards_recycler);
        assertEquals(3, grid.getAdapter().getItemCount());
        item(2).findViewById(R.id.add_card_view).performClick();
        pickCards(preview, picture("new.png", 40, 60));
        settle(100);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(3, storedCount());
        assertArrayEquals(new String[]{"back.jpg", "lake_000.jpg", "lake_001.jpg", "lake_002.jpg"}, files());
    }

    @Test
    public void deletedCardLowersTheCountAndShiftsTheFiles() throws Exception {
        long secondSize = new File(DeckFiles.getDeckDir(preview, "lake"), "lake_001.jpg").length();
        item(0).findViewById(R.id.delete_card).performClick();
        settle(100);
        assertEquals(1, storedCount());
        assertArrayEquals(new String[]{"back.jpg", "lake_000.jpg"}, files());
        assertEquals(secondSize, new File(DeckFiles.getDeckDir(preview, "lake"), "lake_000.jpg").length());
        assertEquals(2, ((RecyclerView) preview.findViewById(R.id.view_cards_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void cardOpensTheCropEditorOnItsOwnFile() {
        item(1).findViewById(R.id.add_card_view).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(1001, crop.requestCode);
        List<String> frontImages = ((Deck) preview.getIntent().getParcelableExtra("deck")).getFrontImages();
        assertTrue(crop.intent.getExtras().toString().contains(frontImages.get(1)));
    }
}
