/*
 * Drives CreateDeckActivity end to end. The test names a deck, picks and crops a back image, picks
 * card pictures and uploads them. It then checks the files in the deck folder, their colours, the
 * database rows, and the counter, warning and dialogs. Helpers answer each startActivityForResult
 * call as a gallery or the crop screen would, so clicks must come in the order the activity makes
 * its requests. Pictures are solid colours, so one middle pixel identifies a saved file.
 */
package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static com.alrirex.metacards.ui.activities.LoginActivityTest.dialogWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.DeckContract;
import com.alrirex.metacards.utils.DeckFiles;
import com.google.firebase.auth.FirebaseAuth;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateDeckTest {
    /**
     * Full-alpha ARGB values; assertColour compares only the low 24 bits, so alpha never matters.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, YELLOW = 0xffffff00;
    private CreateDeckActivity create;

    @Before
    public void setUp() throws Exception {
        startHost();
        FirebaseAuth.getInstance().signInLocalUser("ann@example.com");
        // setup takes the activity through create, start and resume, and settle then lets its
        // startup loading finish.
        create = Robolectric.buildActivity(CreateDeckActivity.class).setup().get();
        settle(100);
    }

    static Bitmap solid(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /** A picture of one colour in the app's cache, as a gallery would hand it over. */
    static Uri picture(String name, int width, int height, int colour) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            solid(width, height, colour).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the activity's latest request for a result with what the picker or cropper gives. */
    static Intent answer(Activity activity, int resultCode, Intent data) {
        // Takes the oldest request that has not been answered yet, so answers must follow the
        // activity's request order.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, resultCode, data);
        return request;
    }

    static void pickCards(Activity activity, Uri... uris) {
        // The first uri starts the ClipData and the rest are appended, as a multi-select picker
        // returns them. At least one uri is needed, or uris[0] throws.
        ClipData clip = ClipData.newRawUri("cards", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent picked = new Intent();
        picked.setClipData(clip);
        answer(activity, Activity.RESULT_OK, picked);
    }

    /** Runs the crop screen that the activity asked for, taps Done, and hands its result back. */
    static void crop(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The crop screen is built from the activity's own request intent, so its output goes
        // wherever the activity asked.
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, request.intent).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks every Button that is a direct child of the crop screen's root layout. The result
        // code and intent the crop screen then sets are passed back.
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof Button) screen.getChildAt(i).performClick();
        }
        shadowOf(activity).receiveResult(request.intent, shadowOf(cropScreen).getResultCode(),
                shadowOf(cropScreen).getResultIntent());
    }

    /** The saved picture's middle has the picked colour, give or take JPEG's loss. */
    static void assertColour(int colour, File saved) {
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Shifts 0, 8 and 16 check the blue, green and red bytes in turn, each within 12. YELLOW,
        // for example, expects blue 0, green 255 and red 255.
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(saved.getName(), (colour >> shift) & 0xff, (pixel >> shift) & 0xff, 12);
        }
    }

    private void next() throws Exception {
        create.findViewById(R.id.next_button).performClick();
        settle(100);
    }

    private View card(int position) {
        RecyclerView cards = create.findViewById(R.id.recyclerView);
        // Returns the view of a laid-out list item. Position 0 is the add-card slot, and picked
        // cards follow from position 1.
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Names the deck, picks and crops a yellow back, picks the cards and uploads them. */
    private File upload(String name, Uri... cards) throws Exception {
        ((EditText) create.findViewById(R.id.deck_name)).setText(name);
        next();
        create.findViewById(R.id.add_back_image).performClick();
        // A 300x300 yellow back picture is picked here, and crop then answers the crop request
        // that follows.
        answer(create, Activity.RESULT_OK, new Intent().setData(picture("back.png", 300, 300, YELLOW)));
        crop(create);
        next();
        // With no cards yet, position 0 is the add-card slot.
        card(0).findViewById(R.id.add_card_view).performClick();
        pickCards(create, cards);
        // A long settle gives time to decode and store the picked pictures.
        settle(500);
        // The folder path comes from the deck name. Callers list its files only after pressing
        // upload.
        return new File(DeckFiles.getDeckDir(create, name));
    }

    @Test
    public void uploadWritesTheDeckFilesRowAndDescription() throws Exception {
        ((EditText) create.findViewById(R.id.description)).setText("Still water");
        // The 400x600 red card already has the 2:3 shape. The 200x600 blue card is narrower and
        // must be scaled.
        File folder = upload("lake", picture("c1.png", 400, 600, RED), picture("c2.png", 200, 600, BLUE));
        create.findViewById(R.id.upload_button).performClick();
        settle(200);

        assertEquals("Deck lake loaded", ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());
        String[] files = folder.list();
        Arrays.sort(files);
        // Card files are numbered from 000 in pick order and sit next to back.jpg.
        assertArrayEquals(new String[]{"back.jpg", "lake_000.jpg", "lake_001.jpg"}, files);
        assertColour(YELLOW, new File(folder, "back.jpg"));
        assertColour(RED, new File(folder, "lake_000.jpg"));
        assertColour(BLUE, new File(folder, "lake_001.jpg"));
        // The narrow card is scaled to the card's width, so it fills the card to its edges.
        Bitmap narrow = BitmapFactory.decodeFile(new File(folder, "lake_001.jpg").getPath());
        // A pixel two in from the left edge must be strongly blue with little red, which shows
        // that the blue picture reaches the edge instead of leaving a margin.
        int edge = narrow.getPixel(2, 375);
        assertTrue(Integer.toHexString(edge), (edge & 0xff) > 200 && (edge >> 16 & 0xff) < 60);
        try (Cursor deck = create.getContentResolver().query(DeckContract.DeckEntry.DECKS_URI, null, null, null, null)) {
            assertTrue(deck.moveToFirst());
            // As the first local deck, it gets id 2000, and its count of 2 matches the two
            // uploaded cards.
            assertEquals(2000, deck.getInt(deck.getColumnIndex("id_ext")));
            assertEquals(2, deck.getInt(deck.getColumnIndex("count")));
        }
        try (Cursor description = create.getContentResolver().query(
                DeckContract.DescriptionEntry.DESCRIPTION_URI, null, null, null, null)) {
            assertTrue(description.moveToFirst());
            assertEquals(2000, description.getInt(description.getColumnIndex("id_ext")));
            assertEquals("Still water", description.getString(description.getColumnIndex("description")));
        }
    }

    @Test
    public void cardDeletedBeforeUploadIsLeftOut() throws Exception {
        File deck = upload("bay", picture("shell.png", 400, 600, RED), picture("kelp.png", 400, 600, GREEN),
                picture("gull.png", 400, 600, BLUE));
        // Position 0 is the add slot, so position 2 is the second picked card, the green kelp.
        card(2).findViewById(R.id.delete_card).performClick();
        settle(100);
        create.findViewById(R.id.upload_button).performClick();
        settle(200);
        String[] files = deck.list();
        Arrays.sort(files);
        // The remaining cards are numbered 000 and 001 with no gap left by the deleted one.
        assertArrayEquals(new String[]{"back.jpg", "bay_000.jpg", "bay_001.jpg"}, files);
        assertColour(RED, new File(deck, "bay_000.jpg"));
        assertColour(BLUE, new File(deck, "bay_001.jpg"));
    }

    @Test
    public void emptyNameAndMissingBackImageArePointedOut() throws Exception {
        // The first next runs with an empty name and the second with no back image, and each
        // raises its own dialog.
        next();
        next();
        assertNotNull(dialogWith(create.getString(R.string.empty_name)));
        assertNotNull(dialogWith(create.getString(R.string.empty_back_image)));
    }

    @Test
    public void cardsNotTwoByThreeAreFlaggedAndCounted() throws Exception {
        next();
        next();
        card(0).findViewById(R.id.add_card_view).performClick();
        // c2 is square rather than 2:3, so the warning shows, while the counter still counts both
        // cards.
        pickCards(create, picture("c1.png", 400, 600, RED), picture("c2.png", 400, 400, BLUE));
        settle(500);
        TextView counter = create.findViewById(R.id.counter);
        View warning = create.findViewById(R.id.warning_message);
        assertEquals("2", counter.getText().toString());
        assertEquals(View.VISIBLE, warning.getVisibility());

        // Position 2 is the square card. Tapping it opens the crop screen directly, and cropping
        // it to 2:3 hides the warning.
        card(2).findViewById(R.id.add_card_view).performClick();
        crop(create);
        settle(500);
        assertEquals(View.GONE, warning.getVisibility());
        // Position 1 is the first picked card; deleting it drops the counter to 1.
        card(1).findViewById(R.id.delete_card).performClick();
        settle(100);
        assertEquals("1", counter.getText().toString());
    }

    @Test
    public void slotTipShowsUntilItsBoxIsTicked() throws Exception {
        String tip = create.getString(R.string.slot_message);
        assertNotNull(dialogWith(tip));
        ((android.support.v7.app.AlertDialog) dialogWith(tip)).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);
        // Clears the recorded dialogs so that dialogWith sees only those of the next activity.
        ShadowDialog.reset();
        // Closing the tip without ticking the box must leave it showing again on the next start.
        create = Robolectric.buildActivity(CreateDeckActivity.class).setup().get();
        android.support.v7.app.AlertDialog again = (android.support.v7.app.AlertDialog) dialogWith(tip);
        ((CheckBox) again.findViewById(R.id.tip_check_box)).setChecked(true);
        again.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);
        ShadowDialog.reset();
        Robolectric.buildActivity(CreateDeckActivity.class).setup();
        // Once the box was ticked before closing, a later start shows no tip.
        assertNull(dialogWith(tip));
    }
}
