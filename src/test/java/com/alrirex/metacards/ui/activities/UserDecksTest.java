/*
 * Tests UserDecksActivity. Its grid shows an add slot, then the signed-in user's remote decks from
 * the seeded Firebase data, then local decks from the decks content provider. The tests cover the
 * tip dialog's share action, the storage-permission step before deck creation, and deletes that
 * wait behind a snackbar undo. setUp signs in a user and inserts one local deck before the
 * activity starts, so that every test begins with three grid items.
 */
package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static com.alrirex.metacards.ui.activities.LoginActivityTest.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.DeckContract;
import com.alrirex.metacards.data.model.Deck;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDecksTest {
    private UserDecksActivity decks;

    @Before
    public void setUp() throws Exception {
        startHost();
        // The seed data holds one remote deck of this user's, "mine".
        FirebaseAuth.getInstance().signInLocalUser("ann@example.com");
        // The local deck with id_ext 2000 sits at grid position 2.
        addLocalDeck(2000, "lake");
        decks = Robolectric.buildActivity(UserDecksActivity.class).setup().get();
        settle(300);
    }

    static void addLocalDeck(int id, String name) {
        ContentValues row = new ContentValues();
        row.put("id_ext", id);
        row.put("name", name);
        row.put("folder_name", "/decks/" + name);
        row.put("count", 0);
        // The insert goes through the content resolver, and a test shows the already open grid
        // picking the new row up without a restart.
        RuntimeEnvironment.getApplication().getContentResolver().insert(DeckContract.DeckEntry.DECKS_URI, row);
    }

    private View item(int position) {
        RecyclerView grid = decks.findViewById(R.id.user_decks);
        // findViewHolderForAdapterPosition gives null for items not laid out, so this only works
        // for positions on screen.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rows() {
        // Counts every row in the decks table. The try block closes the cursor.
        try (Cursor cursor = decks.getContentResolver().query(DeckContract.DeckEntry.DECKS_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void tipSharesTheLink() throws Exception {
        // The dialog is found by the first 20 characters of the tip text, so the tip must be at
        // least that long or substring throws.
        AlertDialog tip = (AlertDialog) dialogWith(decks.getString(R.string.user_deck_tip).substring(0, 20));
        tip.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(10);
        Intent share = shadowOf(decks).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://"));
    }

    @Test
    public void gridShowsAddSlotRemoteAndLocalDecksAndFollowsTheStore() throws Exception {
        RecyclerView grid = decks.findViewById(R.id.user_decks);
        // Three items: the add slot at 0, the remote deck "mine" at 1 and the local deck "lake" at
        // 2.
        assertEquals(3, grid.getAdapter().getItemCount());
        addLocalDeck(2001, "hill");
        settle(300);
        assertEquals(4, grid.getAdapter().getItemCount());

        item(1).performClick();
        Intent preview = shadowOf(decks).getNextStartedActivity();
        assertEquals(UserDeckPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("mine", ((Deck) preview.getParcelableExtra("deck")).getName());
    }

    @Test
    public void addSlotAsksForStorageThenOpensDeckCreation() throws Exception {
        item(0).performClick();
        // Request code 101 is the one the test hands back later to onRequestPermissionsResult.
        assertEquals(101, shadowOf(decks).getLastRequestedPermission().requestCode);
        // Only the system's permission screen opens until the grant.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(decks).getNextStartedActivity().getAction());

        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The grant is recorded before the callback so that any permission check the activity
        // makes afterwards passes.
        shadowOf(decks.getApplication()).grantPermissions(perms);
        decks.onRequestPermissionsResult(101, perms,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(CreateDeckActivity.class.getName(),
                shadowOf(decks).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteWaitsBehindUndo() throws Exception {
        // The first delete is undone after one second. Three more seconds pass without the row
        // going, so the undo cancelled the pending delete.
        item(2).findViewById(R.id.delete_deck).performClick();
        settle(1000);
        undoAction().performClick();
        settle(3000);
        assertEquals(1, rows());

        // With no undo, the row is gone within 3.6 s.
        item(2).findViewById(R.id.delete_deck).performClick();
        settle(3600);
        assertEquals(0, rows());
    }

    @Test
    public void undoOnTheFirstOfTwoDeletesKeepsThatDeck() throws Exception {
        // Two local decks now sit at positions 2 ("lake", 2000) and 3 ("hill", 2001).
        addLocalDeck(2001, "hill");
        settle(300);
        item(2).findViewById(R.id.delete_deck).performClick();
        settle(100);
        // The first snackbar's action is kept before the second delete shows its own snackbar.
        View firstUndo = undoAction();
        item(3).findViewById(R.id.delete_deck).performClick();
        settle(100);
        firstUndo.performClick();
        settle(3600);
        try (Cursor cursor = decks.getContentResolver().query(DeckContract.DeckEntry.DECKS_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // Only the deck whose delete was undone is left.
            assertEquals(2000, cursor.getInt(cursor.getColumnIndex("id_ext")));
        }
    }

    @Test
    public void deckWhoseBackPictureIsMissingStillShows() throws Exception {
        // Renames the user's remote deck in the database. The grid must show the new name and
        // still give back_image a drawable.
        FirebaseDatabase.getInstance().getReference("user_decks/local71d4f55f72fa128d/mine/name").setValue("gone");
        addLocalDeck(2001, "hill");
        settle(300);
        assertEquals("gone", ((TextView) item(1).findViewById(R.id.deck_name)).getText().toString());
        assertNotNull(((ImageView) item(1).findViewById(R.id.back_image)).getDrawable());
    }

    /** The snackbar's undo action. */
    private View undoAction() {
        ViewGroup root = decks.findViewById(android.R.id.content);
        // The snackbar may be attached above the content frame, so the search starts from the
        // window's root view.
        return root.getRootView().findViewById(android.support.design.R.id.snackbar_action);
    }
}
