/*
 * Shows the user's decks in a three-column grid and routes grid events to creating, previewing or
 * deleting a deck. DeckRepository loads the decks and hands them back through onDecksLoaded, which
 * refills the adapter. The same two loads run once in onCreate and again each time the
 * CursorLoader on the deck content URI delivers a cursor. Deletes go through the content resolver
 * after a delay the user can cancel. Creating a deck first requires the storage permissions, which
 * are requested through EasyPermissions.
 */
package com.alrirex.metacards.ui.activities;

import android.Manifest;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.alrirex.metacards.R;
import com.alrirex.metacards.data.DeckRepository;
import com.alrirex.metacards.data.DeckContract;
import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.data.model.config.RemoteConfig;
import com.alrirex.metacards.ui.UserDecksAdapter;
import com.alrirex.metacards.utils.PrefsHelper;
import com.alrirex.metacards.utils.TipDialogs;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class UserDecksActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        DeckRepository.DeckListener,
        UserDecksAdapter.UserDecksListener,
        EasyPermissions.PermissionCallbacks {

    private static final String TAG = UserDecksActivity.class.getName();

    /**
     * Created in onCreate with this activity as both context and listener, so its results come
     * back through the DeckListener callbacks below.
     */
    private DeckRepository deckManager;

    private UserDecksAdapter deckAdapter;

    private RecyclerView recyclerView;

    /**
     * Created on the first delete with the main looper, so scheduled deletes run on the UI thread;
     * pendingDelete holds the most recently scheduled one.
     */
    private Handler handler;
    private Runnable pendingDelete;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_decks);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.user_decks);
        // Starts with an empty list; the decks arrive later through onDecksLoaded.
        deckAdapter = new UserDecksAdapter(this, 1,
                new ArrayList<>());
        recyclerView.setAdapter(deckAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        deckManager = new DeckRepository(this, this);
        deckManager.loadUserDecks();

        deckManager.loadLocalDecks();

        showTipDialog();

        // Loader id 1000 is used only here, and its cursors come back through onLoadFinished.
        getLoaderManager().initLoader(1000, null, this);
    }

    private void showTipDialog() {
        // The flag stays true until the user taps OK with the tip's checkbox ticked, which calls
        // dismissTip; without the tick the tip shows again on the next visit.
        if (PrefsHelper.shouldShowDeckTip(this)) {
            AlertDialog tipDialog = TipDialogs.createTipDialog(this, getText(R.string.user_deck_tip),
                    () -> dismissTip());
            // TipDialogs sets only the OK button, so the share button is added here before show.
            tipDialog
                    .setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.share),
                            (dialog, which) -> onShareClicked(dialog, which));
            tipDialog.show();
        }
    }

    private void dismissTip() {
        PrefsHelper.hideDeckTip(this);
    }

    /**
     * Sends a fixed plain-text link to whichever app the user picks; dialog and which are not
     * read.
     */
    private void onShareClicked(DialogInterface dialog, int which) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "https://drive.google.com/file/d/FILE_ID_PLACEHOLDER");

        startActivity(shareIntent);
    }

    @Override public void onAddSlotClicked() {
        // Null args means the create screen opens with no extras.
        startCreateDeckActivity(null);
    }

    /**
     * The delete is only scheduled: it runs 3500 ms later unless the snackbar's cancel action
     * removes that delete's callback first. Each call replaces pendingDelete; the handler is kept.
     */
    @Override public void onDeleteDeck(int deckId) {
        // The undo action captures this local runnable rather than pendingDelete, so cancelling an
        // older snackbar removes only its own deck's delete.
        final Runnable delete = () -> deleteDeck(deckId);
        pendingDelete = delete;
        Snackbar snackbar = Snackbar.make(recyclerView, R.string.delete_deck_message,
                Snackbar.LENGTH_LONG);

        snackbar.setAction(android.R.string.cancel, view -> onUndoDelete(delete));
        snackbar.show();
        // the deck is deleted only if the user does not undo within the delay
        if (handler == null) handler = new Handler(getMainLooper());
        handler.postDelayed(pendingDelete, 3500);
    }

    private void deleteDeck(int deckId) {
        // Appends the id to the deck content URI, so deck 7 becomes CONTENT_URI/7, and deletes
        // that single row.
        Uri deckUri = DeckContract.DeckEntry.CONTENT_URI.buildUpon()
                .appendPath(Integer.toString(deckId))
                .build();
        getContentResolver().delete(deckUri, null, null);
    }

    private void onUndoDelete(Runnable delete) {
        handler.removeCallbacks(delete);
    }

    /**
     * Request code 101 ties this method to the permission request below; the results are routed
     * back through onRequestPermissionsResult.
     */
    @AfterPermissionGranted(101) private void startCreateDeckActivity(
            Bundle args) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both read and write storage must be held; if either is missing, both are requested
        // together with the rationale string.
        if (EasyPermissions.hasPermissions(this, perms)) {
            Intent createDeckIntent = new Intent(this, CreateDeckActivity.class);
            if (args != null) {
                createDeckIntent.putExtras(args);
            }
            startActivity(createDeckIntent);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_storage),
                    101, perms);
        }
    }

    private void openDeckPreview(Bundle args) {
        Intent deckPreviewIntent = new Intent(this, UserDeckPreviewActivity.class);
        if (args != null) {
            deckPreviewIntent.putExtras(args);
        }
        startActivity(deckPreviewIntent);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which reports back through onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
    }

    @Override public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override public void onCountLoaded(long count, boolean showDemo) {

    }

    @Override public void onSettingsLoaded(RemoteConfig remoteConfig) {

    }

    @Override public void onDeckLoaded(Deck deck) {

    }

    @Override public void onDeckClicked(Deck deck) {
        Bundle bundle = new Bundle();
        // The preview screen receives the deck as a Parcelable under the key deck.
        bundle.putParcelable("deck", deck);
        openDeckPreview(bundle);
    }

    @Override public void onDecksLoaded(List<Deck> decks) {
        // Replaces the adapter's list each time the repository reports decks.
        deckAdapter.setDecks(decks);
    }

    @Override public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override public void onDemoSlotClicked() {

    }

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, DeckContract.DeckEntry.CONTENT_URI, null, null, null, null);
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onCursorLoaded(loader, cursor);
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * The cursor itself is not read. A delivered cursor only triggers a fresh load of both deck
     * lists through the repository, and those results reach onDecksLoaded.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        deckManager.loadUserDecks();
        deckManager.loadLocalDecks();
    }

    @Override public void onDeckDetailsLoaded(String name, String description,
            String imageUri) {

    }
}
