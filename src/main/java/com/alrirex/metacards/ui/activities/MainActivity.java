/*
 * Runs the main card table screen: a deck list, a horizontal strip with the chosen deck's cards, a
 * scrollable work container where cards are laid out, and a navigation drawer. setup wires views
 * and the DeckRepository, whose answers arrive through RepositoryCallback and become the adapters.
 * Saved state carries the deck list, the current deck id and the cards on the table, so a
 * recreated screen rebuilds from the bundle and skips the repository loads. Card drags end either
 * on the strip, which hands the card back to its deck, or on a side drop target that opens it full
 * screen. Shared preferences hold the first-start flag, session count, rate-dialog timing, cache
 * creation time and background color.
 */
package com.alrirex.metacards.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.alrirex.metacards.BuildConfig;
import com.alrirex.metacards.R;
import com.alrirex.metacards.data.DeckContract;
import com.alrirex.metacards.data.DeckRepository;
import com.alrirex.metacards.data.ImageLoader;
import com.alrirex.metacards.data.model.Card;
import com.alrirex.metacards.data.model.Deck;
import com.alrirex.metacards.data.model.config.RemoteConfig;
import com.alrirex.metacards.ui.CardsAdapter;
import com.alrirex.metacards.ui.DecksAdapter;
import com.alrirex.metacards.ui.ImageViewTwoState;
import com.alrirex.metacards.ui.NoAnimationItemAnimator;
import com.alrirex.metacards.ui.RecyclerViewWithEmpty;
import com.alrirex.metacards.ui.SlidingPanel;
import com.alrirex.metacards.ui.WorkContainer;
import com.alrirex.metacards.ui.scrollViews.HScroll;
import com.alrirex.metacards.ui.scrollViews.VScroll;
import com.alrirex.metacards.utils.ColorKeys;
import com.alrirex.metacards.utils.purchaseUtils.PurchaseHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.toptas.fancyshowcase.DismissListener;
import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;
import me.toptas.fancyshowcase.OnViewInflateListener;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as its own listener for drawer menu items, the deck cursor loader, drag start and end in
 * the work container, deck taps and permission results.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        WorkContainer.WorkContainerDragListener,
        DecksAdapter.DeckListener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "MainActivity";
    /**
     * Left package-private so RemoteDismissListener can log through it.
     */
    FirebaseAnalytics analytics;
    private TutorialHelper tutorialHelper;
    private SharedPreferences preferences;
    /**
     * Handed to the repository in setupRepository; every repository result comes back into this
     * screen through it.
     */
    private DeckRepository.DeckListener repositoryCallback;
    private DeckRepository deckRepository;

    RecyclerViewWithEmpty deckRecycler;
    RecyclerViewWithEmpty cardRecycler;
    DecksAdapter deckAdapter;
    CardsAdapter cardAdapter;

    private ImageView fullscreenView;
    /**
     * Set only when onCreate receives a bundle; it keeps the session count from growing and stops
     * onLoadFinished from reloading decks.
     */
    private boolean restoredFromSavedState;

    /**
     * True for 2000 ms after a first back press; a second press within that window leaves the
     * screen.
     */
    boolean backPressedOnce;

    WorkContainer workContainer;
    SlidingPanel rightSlidingPanel;
    SlidingPanel bottomSlidingPanel;
    /**
     * Replaced on every deck tap after its pending tasks are cleared, so only the newest hide task
     * is ever waiting.
     */
    private Handler handler;

    VScroll verticalScroll;
    HScroll horizontalScroll;

    /**
     * Created in setupDeckList and attached in setupCardList, which is one reason setupDeckList
     * has to run first.
     */
    CardDragListener cardDragListener;

    DrawerLayout drawerLayout;

    /**
     * Set from the drawer menu and consumed in MenuDrawerListener.onDrawerClosed, so the capture
     * runs only once the drawer has closed.
     */
    boolean screenshotPending;

    /**
     * The newest description dialog; onDeckDetailsLoaded fills its views when the repository
     * answers.
     */
    private AlertDialog descriptionDialog;
    private PurchaseHelper purchaseHelper;
    /**
     * Set by createCacheDir and read again by clearOldCache.
     */
    private String cachePath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // All view and data wiring happens after the layout is inflated, since every setup step
        // looks up views by id.
        setup(savedInstanceState);
    }

    /**
     * The order matters: preferences come first because isFirstStart and the rate dialog read
     * them; analytics comes before the session counter, which logs through it; the repository
     * exists before the deck list asks it for data; the work container sets bottomSlidingPanel
     * before setupCardList may show it; and the deck list is built before the card list because
     * the card list needs cardDragListener and the restored deckAdapter.
     */
    private void setup(Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Any non-null bundle counts as a restore, whether or not it holds decks.
        if (savedInstanceState != null) {
            restoredFromSavedState = true;
            Crashlytics.setBool("restoredFromSaved", true);
        }
        initAnalytics();
        createCacheDir();
        setupRepository();
        setupFullscreenView();
        setupTutorial();
        setupWorkContainer(savedInstanceState);
        setupDeckList(savedInstanceState);
        setupCardList(savedInstanceState);
        setupDrawer();
        populateUserHeader();
        initRepository();
        showRateDialogIfNeeded();
        // The flag is cleared only at the end, after logDeviceType has already read it as true.
        if (isFirstStart()) {
            markFirstStartDone();
        }
        // Loader 1000 watches the decks URI; each finished load calls onLoadFinished, which starts
        // the repository deck loads.
        getSupportLoaderManager().initLoader(1000, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (deckAdapter != null) {
            // The cast requires getDecks to return an ArrayList; any other List type would throw
            // ClassCastException here.
            outState.putParcelableArrayList("decks", (ArrayList<Deck>) deckAdapter.getDecks());
            // The deck id is saved only when a card strip exists; on restore a missing key reads
            // back as 0.
            if (cardAdapter != null)
                outState.putInt("currentDeckId", cardAdapter.getDeckId());
        }
        // Cards on the table are saved as Card parcelables and rebuilt view by view in
        // setupWorkContainer.
        outState.putParcelableArrayList("workContainer", workContainer.getParcelableChildren());
        Crashlytics.log(Log.DEBUG, TAG, "onSaveInstanceState");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10001 is routed; the purchase helper gets first claim, and super runs
        // only when the helper is absent or declines the result.
        if (requestCode == 10001) {
            if (purchaseHelper == null || !purchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The helper is released before the activity tears down.
        if (purchaseHelper != null) purchaseHelper.dispose();
        super.onDestroy();
    }

    /**
     * Anonymous users return at once and keep the login button that setupDrawer shows in the
     * header.
     */
    private void populateUserHeader() {
        FirebaseUser user = FirebaseAuth.getInstance() != null ?
                FirebaseAuth.getInstance().getCurrentUser() : null;
        if (user == null) return;

        View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);
        TextView name = header.findViewById(R.id.user_name);
        TextView email = header.findViewById(R.id.user_email);
        ImageView photo = header.findViewById(R.id.user_photo);

        String nameText = user.getDisplayName();
        String emailText = user.getEmail();
        Uri photoUrl = user.getPhotoUrl();

        // A missing display name is shown as an empty label; the email is set as returned.
        if (nameText == null) nameText = "";

        name.setText(nameText);
        email.setText(emailText);
        Picasso.get().load(photoUrl).into(photo);
    }

    private void signOut() {
        // The login screen opens only when sign-out completes, and openLogin then finishes this
        // screen.
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        openLogin();
                    }
                });
    }

    /**
     * Turns fullscreenView into a drop target: dropping a card on it opens that card's image in
     * FullscreenActivity.
     */
    private void setupFullscreenView() {
        fullscreenView = findViewById(R.id.fullscreen_view);
        fullscreenView.setOnDragListener(new View.OnDragListener() {

            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                // Returning true for started, entered, exited and ended keeps this view receiving
                // events for the drag; a drop breaks out and returns false, so the drag ends with
                // a false result.
                switch (dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        showDropHighlight(view);
                        return true;
                    case DragEvent.ACTION_DROP:
                        ImageViewTwoState droppedView = ((ImageViewTwoState) dragEvent.getLocalState());
                        // A substrate card holding another card opens the top card's link, not its
                        // own.
                        String frontImageLink = droppedView.getImageLink(1);

                        if (droppedView.isSubstrate() && droppedView.getChild() != null) {
                            frontImageLink = droppedView.getChild().getImageLink(1);
                        }

                        openFullscreen(frontImageLink);
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        hideDropHighlight(view);
                        return true;
                    case DragEvent.ACTION_DRAG_ENDED:
                        hideDropHighlight(view);
                        return true;
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                }
                return false;
            }

            private void showDropHighlight(View view) {
                // The background must be a GradientDrawable or these casts throw; a 6-pixel red
                // stroke marks a drag hovering over the target.
                GradientDrawable dropBackground = (GradientDrawable) view.getBackground();
                dropBackground.setStroke(6, Color.RED);
            }

            private void hideDropHighlight(View view) {
                GradientDrawable dropBackground = (GradientDrawable) view.getBackground();
                // A zero-width transparent stroke clears the highlight on exit and when the drag
                // ends.
                dropBackground.setStroke(0, Color.TRANSPARENT);
            }
        });
        // Starts shifted left by its layout height; slideInFullscreen and slideOutFullscreen later
        // move it through translationX using its width.
        fullscreenView.setX(-fullscreenView.getLayoutParams().height);
    }

    private void openFullscreen(String link) {
        analytics.logEvent("open_full_screen", null);
        Intent startFullScreen = new Intent(MainActivity.this, FullscreenActivity.class);
        // The link travels under the "url" extra key.
        startFullScreen.putExtra("url", link);
        startActivity(startFullScreen);
    }

    private void setupTutorial() {
        tutorialHelper = new TutorialHelper();
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
        logDeviceType();
    }

    private void logDeviceType() {
        // Runs only on the first start, because setup clears that flag after this call.
        if (isFirstStart()) {
            if (isTablet()) {
                analytics.logEvent("tablet", null);
            } else {
                analytics.logEvent("phone", null);
            }
        }
    }

    private boolean isTablet() {
        // The mask keeps only the screen size bits; large and xlarge count as a tablet, so a
        // normal-size phone yields false.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    private boolean isFirstStart() {
        // Defaults to true when the key was never written.
        return preferences.getBoolean("first_start", true);
    }

    private void markFirstStartDone() {
        preferences.edit().putBoolean("first_start", false).apply();
    }

    private boolean createCacheDir() {
        // The cache lives in a "temp" folder under the app cache directory, and ImageLoader gets
        // the path even before the folder exists.
        cachePath = getCacheDir() + File.separator + "temp";
        ImageLoader.setCacheDir(cachePath);
        File cacheDir = new File(cachePath);
        // The creation time is written only when the folder is new, so later starts keep the first
        // timestamp that onSettingsLoaded compares against.
        if (!cacheDir.exists()) {
            preferences.edit()
                    .putLong("cache_created", System.currentTimeMillis()).apply();
            return cacheDir.mkdir();
        } else {
            return true;
        }
    }

    /**
     * Deletes each cache file whose last-modified time in milliseconds is earlier than
     * expirationDate; with expirationDate 5000 a file modified at 4000 goes and one modified at
     * 6000 stays.
     */
    private void clearOldCache(long expirationDate) {
        logClearCache();
        File cache = new File(cachePath);
        File[] files = cache.listFiles();
        for (File file : files) {
            if (file.lastModified() < expirationDate) file.delete();
        }
    }

    private void logClearCache() {
        Bundle cacheClearedBundle = new Bundle();
        cacheClearedBundle.putLong("system_time", System.currentTimeMillis());
        analytics.logEvent("clear_cache", cacheClearedBundle);
    }

    private void showRateDialogIfNeeded() {

        // With when_show_dialog defaulting to 0, the first eligible moment is simply the third
        // counted session.
        boolean showRateDialog = preferences.getBoolean("show_rate_dialog", true);
        long whenShow = preferences.getLong("when_show_dialog", 0L);
        long time = System.currentTimeMillis();
        // A screen recreated from its saved state, as after the device turns, adds no session.
        int sessionNumber = restoredFromSavedState ? preferences.getInt("session_number", 0)
                : incrementSessionNumber();

        // All three must hold: not disabled, the postponement has passed, and at least three
        // sessions; sessions 1 and 2 never show it.
        if (showRateDialog && time >= whenShow && sessionNumber >= 3) {
            AlertDialog.Builder rateDialogBuilder = new AlertDialog.Builder(this);
            rateDialogBuilder.setMessage(R.string.rateus_text)
                    .setTitle(R.string.rateus_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            openStoreRating();
                            disableRateDialog();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            postponeRateDialog();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            postponeRateDialog();
                        }
                    });
            rateDialogBuilder.show();
        }
    }

    /**
     * Reads, adds one and stores with apply, then logs the new count; a stored 2 becomes 3 and 3
     * is returned.
     */
    private int incrementSessionNumber() {
        int sessionNumber = preferences.getInt("session_number", 0);
        SharedPreferences.Editor editor = preferences.edit();
        ++sessionNumber;
        editor.putInt("session_number", sessionNumber).apply();
        Bundle bundle = new Bundle(1);
        bundle.putInt("session_number", sessionNumber);
        analytics.logEvent("session_number", bundle);
        return sessionNumber;
    }

    private void openStoreRating() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.alrirex.metacards")));
    }

    private void postponeRateDialog() {
        // Pushes the next possible showing one week past now.
        long weekMillis = DateUtils.WEEK_IN_MILLIS;
        long currentTime = System.currentTimeMillis();
        preferences.edit().putLong("when_show_dialog", currentTime + weekMillis).apply();
    }

    private void disableRateDialog() {
        preferences.edit().putBoolean("show_rate_dialog", false).apply();
    }

    private void initRepository() {
        // The answer arrives in RepositoryCallback.onSettingsLoaded, which may clear old cache and
        // show a remote message.
        deckRepository.loadSettings();
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The listener needs its activity set before the dialog can be dismissed, because it logs
        // through activity.analytics.
        RemoteDismissListener dismissListener = new RemoteDismissListener();
        dismissListener.activity = this;
        builder.setMessage(message).setOnDismissListener(dismissListener).show();
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        ImageView navButton = findViewById(R.id.navButton);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics.logEvent("menu_button", null);
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        //disable exit for anon users
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Menu navView = navigationView.getMenu();
            navView.findItem(R.id.nav_exit).setVisible(false);
            navView.findItem(R.id.nav_upload).setEnabled(false);
            Button loginBtn = navigationView.getHeaderView(0).findViewById(R.id.header_login_button);
            loginBtn.setVisibility(View.VISIBLE);
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLogin();
                }
            });
            navigationView.getHeaderView(0).findViewById(R.id.user_name).setVisibility(View.GONE);
            navigationView.getHeaderView(0).findViewById(R.id.user_email).setVisibility(View.GONE);
        }
        // The drawer listener logs menu opens and runs a pending screenshot after the drawer
        // closes.
        drawerLayout.addDrawerListener(new MenuDrawerListener());
    }

    private void setupRepository() {
        repositoryCallback = new RepositoryCallback();
        deckRepository = new DeckRepository(this, repositoryCallback);
    }

    private void setupWorkContainer(Bundle savedInstanceState) {
        workContainer = findViewById(R.id.work_container);
        rightSlidingPanel = findViewById(R.id.rightSlidingDrawer);
        bottomSlidingPanel = findViewById(R.id.bottomSlidingDrawer);
        verticalScroll = findViewById(R.id.vScroll);
        horizontalScroll = findViewById(R.id.hScroll);
        // The container gets both scroll views so it can work with the surrounding scroll.
        workContainer.setHorizontalScrollView(horizontalScroll);
        workContainer.setVerticalScrollView(verticalScroll);
        workContainer.setWorkContainerDragListener(this);
        // The contains check applies a color only when one was saved, so the layout's own
        // background stays when none was.
        if (preferences.contains(ColorKeys.colorKey)) {
            int color = preferences.getInt(ColorKeys.colorKey, 0);
            workContainer.setBackgroundColor(color);
        }
        if (savedInstanceState != null) {
            ArrayList<Card> parcelableChildren = savedInstanceState.getParcelableArrayList("workContainer");
            if (parcelableChildren != null) {
                // Each saved Card becomes a view again through ImageViewTwoState.create, which
                // receives the container.
                for (Card card : parcelableChildren) {
                    ImageViewTwoState.create(this, card, workContainer);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first; only with the drawer closed does the
        // double-press exit apply.
        if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(Gravity.START);
        else {
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                Toast.makeText(this, getResources().getText(R.string.click_back_twice), Toast.LENGTH_SHORT).show();
                // Example: a press at 0 s shows the toast, a press at 1.5 s exits, but a press at
                // 2.5 s finds the flag reset and shows the toast again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    private void setupDeckList(Bundle savedInstanceState) {
        deckRecycler = findViewById(R.id.deck_recycle);
        deckRecycler.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager deckLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        deckRecycler.setLayoutManager(deckLayoutManager);
        deckRecycler.setHasFixedSize(true);
        // The reload button is the deck list's empty view, shown while no decks are present.
        deckRecycler.setEmptyView(findViewById(R.id.reload_button));
        cardDragListener = new CardDragListener();
        restoreDeckState(savedInstanceState);
    }

    private void restoreDeckState(Bundle savedInstanceState) {
        // The empty-state animation starts before any decks arrive from either source.
        deckRecycler.startEmptyAnimation();
        if (savedInstanceState != null) {
            restoreDecksFromState(savedInstanceState);
        } else {
            loadDecksFromRepository();
        }
    }

    private void restoreDecksFromState(Bundle savedInstanceState) {
        ArrayList<Deck> decks = savedInstanceState.getParcelableArrayList("decks");
        // A bundle without decks falls back to the repository, as on a fresh start.
        if (decks != null) {
            showDecks(decks);
        } else {
            loadDecksFromRepository();
        }
    }

    private void loadDecksFromRepository() {
        deckRepository.loadDecks();
        // Count and demo data are asked for only for signed-in users.
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            deckRepository.loadCountAndDemo();
    }

    private void setupCardList(Bundle savedInstanceState) {
        cardRecycler = findViewById(R.id.card_recycler);
        // The progress indicator stands in for the strip until a deck's cards are set.
        cardRecycler.setEmptyView(findViewById(R.id.cards_loading_progress));
        cardRecycler.setItemAnimator(new NoAnimationItemAnimator());
        cardRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Dropping a table card on the strip sends it back to its deck through CardDragListener.
        cardRecycler.setOnDragListener(cardDragListener);
        if (savedInstanceState != null) {
            int deckId = savedInstanceState.getInt("currentDeckId");
            // deckAdapter is non-null here when setupDeckList rebuilt it from the bundle; the
            // saved id is then looked up in it to reopen that deck's strip.
            if (deckAdapter != null) {
                Deck deck = deckAdapter.findDeck(deckId);
                if (deck != null) {
                    bottomSlidingPanel.setVisibility(View.VISIBLE);
                    showDeckCards(deck);
                }
            }
        }
    }

    @Override
    public void onDeckInfoClicked(final Deck deck) {
        // The dialog opens first with its progress bar, because onDeckDetailsLoaded fills
        // whichever dialog is stored when the repository answers.
        showDescriptionDialog(deck.getName());
        deckRepository.loadDeck(deck.isUserDeck(), deck.getName());
        Bundle infoClickBundle = new Bundle();
        infoClickBundle.putString("deckName", deck.getName());
        analytics.logEvent("info_click", infoClickBundle);
    }


    @Override
    public void onDeckClicked(final Deck deck) {
        Bundle selectedDeckBundle = new Bundle();
        selectedDeckBundle.putString("deck_name", deck.getName());
        selectedDeckBundle.putInt("id", deck.getId());
        analytics.logEvent("selected_deck", selectedDeckBundle);
        // The bottom panel opens at once, and the right panel is set to toggle after five seconds.
        bottomSlidingPanel.setVisibility(View.VISIBLE);
        bottomSlidingPanel.toggleIfNeeded(1);
        scheduleSlidingPanelHide();
        // A deck whose front images are already loaded is shown directly; otherwise the repository
        // loads it and onDeckLoaded shows the cards.
        if (deck.getFrontImages() != null) {
            showDeckCards(deck);
        } else {
            deckRepository.addDeck(deck);
        }
    }

    /**
     * Request code 102 ties this method to EasyPermissions, which calls it again once read access
     * is granted.
     */
    @AfterPermissionGranted(102)
    private void startCreateDeckActivity() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, permissions)) {
            Intent intent = new Intent(this, CreateDeckActivity.class);
            Bundle extras = new Bundle();
            // The new screen is opened with a "demo" flag set to true.
            extras.putBoolean("demo", true);
            intent.putExtras(extras);
            startActivity(intent);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_storage),
                    102, permissions);
        }
    }


    /**
     * Clearing the old handler's tasks restarts the five-second timer on each tap: taps at 0 s and
     * 3 s toggle the right panel only at 8 s.
     */
    private void scheduleSlidingPanelHide() {
        final Runnable hideTask = new Runnable() {
            @Override
            public void run() {
                rightSlidingPanel.toggleIfNeeded(0);
            }
        };
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(hideTask, 5000);

    }

    @Override
    public void onLockedDeckClicked(int id, String deckName) {
        showAuthRequiredDialog();
    }

    private void showDescriptionDialog(String deckName) {
        // Kept in a field so the repository callback can find the dialog's progress bar, text and
        // image.
        descriptionDialog = new AlertDialog.Builder(this)
                .setTitle(deckName)
                .setView(R.layout.element_desc_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    private void showAuthRequiredDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.auth_available_message)
                .setPositiveButton(R.string.auth_available_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // openLogin finishes this screen after starting the login screen.
                        openLogin();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void showDeckCards(Deck deck) {
        // A new adapter replaces the strip's old one; removeCard uses it to decide whether a card
        // returns to the strip.
        cardAdapter = new CardsAdapter(deck);
        cardRecycler.setAdapter(cardAdapter);
    }

    private void showDecks(List<Deck> decks) {
        // This adapter's list is what onSaveInstanceState stores under "decks".
        deckAdapter = new DecksAdapter(decks, this);
        deckRecycler.setAdapter(deckAdapter);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_about:
                openAbout();
                break;
            case R.id.nav_screenshot:
                // The screenshot is only flagged here; the capture runs once the drawer has
                // closed.
                screenshotPending = true;
                analytics.logEvent("screenshot", null);
                break;
            case R.id.nav_exit:
                signOut();
                break;
            case R.id.nav_bgr:
                showColorDialog();
                break;
            case R.id.nav_clear:
                clearCards();
                break;
            case R.id.nav_upload:
                Intent uploadIntent = new Intent(MainActivity.this, UserDecksActivity.class);
                startActivity(uploadIntent);
                break;
            case R.id.nav_donate:
                Intent donateIntent = new Intent(MainActivity.this, DonateActivity.class);
                startActivity(donateIntent);
                break;
        }
        // The drawer closes for every item, and returning true marks the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    private void openAbout() {
        Intent aboutIntent = new Intent(this, AboutActivity.class);
        startActivity(aboutIntent);
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing means back from the login screen does not return here.
        finish();
    }


    /**
     * Each card on the table goes back to its deck through removeCard, the same path as a drop on
     * the card strip.
     */
    public void clearCards() {
        // every removal shifts the remaining cards down to index 0; a stacked child still on the
        // table goes with its card, so the count is read again each time
        while (workContainer.getChildCount() > 0) {
            removeCard((ImageViewTwoState) workContainer.getChildAt(0));
        }
    }

    private void showColorDialog() {
        // Every child of the inflated layout works as a color swatch, so each must carry a
        // ColorDrawable background for ColorClickListener.
        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.content_color_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(layout)
                .setTitle(R.string.color_dialog_title)
                .setNegativeButton(R.string.color_dialog_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
        View.OnClickListener clickListener = new ColorClickListener(dialog);
        int childCount = layout.getChildCount();
        for (int childIndex = 0; childIndex < childCount; ++childIndex) {
            layout.getChildAt(childIndex).setOnClickListener(clickListener);
        }
    }

    /**
     * Request code 101 ties this method to EasyPermissions, so it runs again after write access is
     * granted.
     */
    @AfterPermissionGranted(101)
    public void takeScreenshot() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, permissions)) {
            String picturesFolderStr = Environment.getExternalStorageDirectory().toString()
                    + File.separator + "Pictures";
            File picturesFolder = new File(picturesFolderStr);
            boolean result = true;
            // The Pictures folder is created if needed, and a failed mkdir makes result false and
            // leads to the error toast.
            if (!picturesFolder.exists()) {
                result &= picturesFolder.mkdir();
            }
            // The file name uses a year-to-second timestamp, so each saved shot gets its own name
            // down to the second.
            String timeDate = DateFormat.format("yyyyMMddHHmmss", new Date()).toString();
            try {
                if (!result) {
                    throw new IOException("Pictures folder non exists");
                }
                String metaCards = picturesFolderStr + File.separator + "MetaCards";
                File metaCardsFolder = new File(metaCards);
                boolean metaCardsReady = true;
                if (!metaCardsFolder.exists()) {
                    metaCardsReady = metaCardsFolder.mkdir();
                }
                if (metaCardsReady) {
                    String screenshotPathFull = metaCards + File.separator + "MetaCards_"
                            + timeDate + ".jpg";
                    // The whole window's root view is drawn, so everything on screen ends up in
                    // the image.
                    View v = this.getWindow().getDecorView().getRootView();
                    // The drawing cache is read while it is enabled and switched off right after
                    // the bitmap is made from it.
                    v.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
                    v.setDrawingCacheEnabled(false);
                    File screenshotFile = new File(screenshotPathFull);
                    boolean compressed;
                    // try-with-resources closes the stream even if compress or flush throws; JPEG
                    // quality is 99.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(screenshotFile)) {
                        compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 99, fileOutputStream);
                        fileOutputStream.flush();
                    }
                    result &= compressed;
                    // A false compress result is raised as an IOException so it reaches the same
                    // error toast as the folder failure.
                    if (!result) {
                        throw new IOException("Bimap.compress() returned false");
                    }
                    Toast.makeText(this, getString(R.string.screenshot_saved), Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                Toast.makeText(this, getString(R.string.screenshot_error), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.external_memory_permission),
                    101, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches to onPermissionsGranted or onPermissionsDenied and reruns the
        // matching @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent denial for the screenshot code 101 leads to the app-settings dialog;
        // other denials show nothing.
        if (requestCode == 101 && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.permission_dialog_title)
                    .setRationale(R.string.external_memory_permission_refused)
                    .build().show();
        }
    }

    /**
     * Shows the card overlays focused on the card view that is passed in.
     */
    public void showCardTutorial(View view) {
        tutorialHelper.showCardTutorials(view);
    }

    /**
     * Removes a card from the table, its stacked child first, so a stack of base A holding B
     * returns B, then A.
     */
    private void removeCard(ImageViewTwoState cardView) {
        if (cardView.hasChild()) {
            removeCard(cardView.getChild());
        }
        // The link and deck id are read before the view leaves the container.
        String link = cardView.getImageLink(1);
        int deckId = cardView.getDeckId();
        workContainer.removeView(cardView);
        // A card from the deck now in the strip goes back into the strip at a random place; any
        // other card goes back to its deck in the deck list.
        if (cardAdapter.matchesDeck(deckId)) {
            cardAdapter.insertRandomCard(link);
        } else {
            ((DecksAdapter) deckRecycler.getAdapter()).addCardToDeck(deckId, cardView);
        }
    }

    @Override
    public void onDragStarted() {
        // The fullscreen drop target slides in as a drag begins, with a 20 ms vibration.
        slideInFullscreen();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(20);
    }

    @Override
    public void onDragEnded() {
        slideOutFullscreen();
    }

    private void slideInFullscreen() {
        animateFullscreenIn();
        // The animation only draws the slide; setting the final translationX keeps the view in
        // place after it ends.
        fullscreenView.setTranslationX(0);
    }

    private void slideOutFullscreen() {
        animateFullscreenOut();
        int width = fullscreenView.getWidth();
        // Moving it left by its own width keeps it out of view once the slide-out animation ends.
        fullscreenView.setTranslationX(-width);
    }

    private void animateFullscreenIn() {
        int width = fullscreenView.getWidth();
        // Over 200 ms both X and Y run from -width to 0 with deceleration, and fill-after holds
        // the end state.
        Animation panelAnimation = new TranslateAnimation(-width, 0, -width, 0);
        panelAnimation.setDuration(200);
        panelAnimation.setInterpolator(new DecelerateInterpolator());
        panelAnimation.setFillAfter(true);
        fullscreenView.setAnimation(panelAnimation);
        fullscreenView.animate();
    }

    private void animateFullscreenOut() {
        int width = fullscreenView.getWidth();
        // Runs the reverse path, 0 to -width on both axes, speeding up over 200 ms.
        Animation slideOutAnimation = new TranslateAnimation(0, -width, 0, -width);
        slideOutAnimation.setDuration(200);
        slideOutAnimation.setInterpolator(new AccelerateInterpolator());
        fullscreenView.setAnimation(slideOutAnimation);
        fullscreenView.animate();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader queries every column of the decks URI with no filter or sort.
        return new CursorLoader(this, DeckContract.DeckItems.DECKS_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Repository loads start on each finished load unless the screen was restored; the cursor
        // itself is not read.
        if (!restoredFromSavedState) {
            deckRepository.loadUserDecks();
            deckRepository.loadLocalDecks();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * Logs drawer opens, and on close runs a screenshot that was flagged from the menu.
     */
    private class MenuDrawerListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(View view) {
            analytics.logEvent("menu_opened", null);
        }

        @Override
        public void onDrawerClosed(View view) {
            if (screenshotPending) {
                takeScreenshot();
                // The flag clears even when takeScreenshot only asks for permission; a grant
                // reruns it through @AfterPermissionGranted.
                screenshotPending = false;
            }
        }

        @Override
        public void onDrawerSlide(View view, float slideOffset) {

        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    }


    /**
     * Listener on the card strip that decides what happens when a dragged card is dropped there.
     */
    private class CardDragListener implements View.OnDragListener {

        /**
         * Taken from the drag's local state when the drag starts and used when the drop arrives.
         */
        ImageViewTwoState draggedCard;

        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    draggedCard = (ImageViewTwoState) event.getLocalState();
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    return false;
                case DragEvent.ACTION_DROP:
                    // A card whose parent is not the strip came from the table and is returned to
                    // its deck; a card already in the strip is simply made visible again.
                    if (draggedCard.getParent() != v) {
                        removeCard(draggedCard);
                    } else {
                        draggedCard.setVisibility(View.VISIBLE);
                    }
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    View view = (View) event.getLocalState();
                    // If a strip card's drag failed, for example by a drop on the fullscreen
                    // target, it is made visible again.
                    if (view.getParent() == v && !event.getResult()) {
                        view.setVisibility(View.VISIBLE);
                    }
                    return false;
            }
            return false;
        }
    }

    /**
     * Applies the tapped swatch's color to the work container, saves it for setupWorkContainer to
     * reapply on later starts, logs it and closes the dialog.
     */
    private class ColorClickListener implements View.OnClickListener {

        AlertDialog dialog;

        public ColorClickListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            ColorDrawable btnColor = (ColorDrawable) v.getBackground();
            int color = btnColor.getColor();
            workContainer.setBackgroundColor(color);
            preferences.edit().putInt(ColorKeys.colorKey, color).apply();
            Bundle bundleBackgroundColor = new Bundle();
            bundleBackgroundColor.putInt("colorParam", color);
            analytics.logEvent("color_change", bundleBackgroundColor);
            dialog.cancel();
        }
    }

    /**
     * Builds the first-run overlays; each showOnce key lets the library skip an overlay that has
     * already been shown.
     */
    private class TutorialHelper {

        /**
         * Called from onDecksLoaded right after the deck adapter is set.
         */
        void showDeckTutorial() {
            //tutorial settings
            newTutorialBuilder()
                    .focusOn(deckRecycler)
                    .title(getResources().getString(R.string.tutorial_tap_deck))
                    .showOnce("deck_tap")
                    .build()
                    .show();
        }

        void showCardsTutorial() {
            FancyShowCaseView cardsInvertTutorial = newTutorialBuilder()
                    .focusOn(cardRecycler)
                    .title(getResources().getString(R.string.tutorial_cards_invert))
                    .showOnce("cards_invert")
                    .build();

            FancyShowCaseView cardDragTutorial = newTutorialBuilder()
                    .focusOn(cardRecycler)
                    .showOnce("card_drag")
                    .customView(R.layout.tutorial_cardlist, new OnViewInflateListener() {
                        @Override
                        public void onViewInflated(View view) {
                            TextView message = view.findViewById(R.id.tutorial_message);
                            ImageView image = view.findViewById(R.id.gesture_image);
                            message.setText(R.string.tutorial_card_drag);
                            image.setImageResource(R.drawable.hold_timer);
                        }
                    }).build();

            FancyShowCaseView fullscreenTutorial = newTutorialBuilder()
                    .focusOn(fullscreenView)
                    .title(getResources().getString(R.string.tutorial_fullscreen))
                    .showOnce("fullscreen")
                    .dismissListener(new DismissListener() {
                        @Override
                        public void onDismiss(String id) {
                            slideOutFullscreen();
                        }

                        @Override
                        public void onSkipped(String id) {

                        }
                    }).build();
            // The fullscreen target slides in only when its overlay will actually be shown, and
            // its dismiss listener slides it out again.
            if (!fullscreenTutorial.isShownBefore()) {
                slideInFullscreen();
            }
            // The queue shows the three overlays one after another in the order added.
            FancyShowCaseQueue cardSequence = new FancyShowCaseQueue().add(cardsInvertTutorial).add(cardDragTutorial).add(fullscreenTutorial);
            cardSequence.show();
        }

        /**
         * Queues flip, rotate, zoom and menu hints; the first two focus on the given card view,
         * while zoom and menu have no focus view.
         */
        void showCardTutorials(View view) {
            FancyShowCaseView cardFlipTutorial = newTutorialBuilder()
                    .focusOn(view)
                    .showOnce("card_flip")
                    .customView(R.layout.tutorial_two_images, new OnViewInflateListener() {
                        @Override
                        public void onViewInflated(View view) {
                            TextView message = view.findViewById(R.id.tutorial_message);
                            ImageView image1 = view.findViewById(R.id.left_image);
                            ImageView image2 = view.findViewById(R.id.right_image);
                            message.setText(R.string.tutorial_card_flip);
                            image1.setImageResource(R.drawable.swipe_left);
                            image2.setImageResource(R.drawable.swipe_right);
                        }
                    })
                    .build();

            FancyShowCaseView cardRotateTutorial = newTutorialBuilder()
                    .focusOn(view)
                    .showOnce("card_rotate")
                    .customView(R.layout.tutorial_two_images, new OnViewInflateListener() {
                        @Override
                        public void onViewInflated(View view) {
                            TextView message = view.findViewById(R.id.tutorial_message);
                            ImageView image1 = view.findViewById(R.id.left_image);
                            ImageView image2 = view.findViewById(R.id.right_image);
                            message.setText(R.string.tutorial_card_rotate);
                            image1.setImageResource(R.drawable.swipe_up);
                            image2.setImageResource(R.drawable.swipe_down);
                        }
                    })
                    .build();

            FancyShowCaseView cardZoomTutorial = newTutorialBuilder()
                    .showOnce("card_zoom")
                    .customView(R.layout.tutorial_two_images, new OnViewInflateListener() {
                        @Override
                        public void onViewInflated(View view) {
                            TextView message = view.findViewById(R.id.tutorial_message);
                            ImageView image1 = view.findViewById(R.id.left_image);
                            ImageView image2 = view.findViewById(R.id.right_image);
                            message.setText(R.string.tutorial_workspace_zoom);
                            image1.setImageResource(R.drawable.pinch);
                            image2.setImageResource(R.drawable.spread);
                        }
                    })
                    .build();

            FancyShowCaseView menuTutorial = newTutorialBuilder()
                    .showOnce("menu")
                    .customView(R.layout.tutorial_menu, new OnViewInflateListener() {
                        @Override
                        public void onViewInflated(View view) {
                            TextView message = view.findViewById(R.id.tutorial_message);
                            message.setText(R.string.tutorial_menu);
                        }
                    })
                    .build();

            FancyShowCaseQueue cardSequence = new FancyShowCaseQueue()
                    .add(cardFlipTutorial)
                    .add(cardRotateTutorial)
                    .add(cardZoomTutorial)
                    .add(menuTutorial);
            cardSequence.show();
        }

        /**
         * Each call loads fresh fade animations and returns a builder that closes on touch and
         * highlights with a zero-radius rounded rectangle.
         */
        private FancyShowCaseView.Builder newTutorialBuilder() {
            Animation fadeIn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fscv_fade_in);
            Animation fadeOut = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fscv_fade_out);
            return new FancyShowCaseView.Builder(MainActivity.this)
                    .closeOnTouch(true)
                    .focusShape(FocusShape.ROUNDED_RECTANGLE)
                    .enterAnimation(fadeIn)
                    .exitAnimation(fadeOut)
                    .roundRectRadius(0);
        }

    }
    /**
     * Turns repository results into screen updates: deck lists, a loaded deck, details for the
     * description dialog, remote settings and errors.
     */
    private class RepositoryCallback implements DeckRepository.DeckListener {

        @Override
        public void onDecksLoaded(List<Deck> decks) {
            showDecks(decks);
            // The deck overlay is shown after the adapter is set, so it can focus on a populated
            // list.
            tutorialHelper.showDeckTutorial();
        }

        @Override
        public void onDeckLoaded(Deck deck) {
            showDeckPanel();
            showDeckCards(deck);
            // Opens the bottom panel, swaps in the new card adapter, then queues the card
            // overlays.
            if (tutorialHelper != null) tutorialHelper.showCardsTutorial();
        }

        private void showDeckPanel() {
            bottomSlidingPanel.setVisibility(View.VISIBLE);
            bottomSlidingPanel.toggleIfNeeded(1);
        }

        @Override
        public void onError(String error) {
            // Repository errors reach the user as a short toast.
            Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDeckDetailsLoaded(String name, String description, String imageUrl) {
            // Nothing is filled until an info tap has created a dialog; details then go into the
            // most recent one, and its title takes the name from the repository.
            if (descriptionDialog != null) {
                Log.d(TAG, "onGetPackDescription() called with: description = [" + description + "], imageUrl = [" + imageUrl + "]");
                ProgressBar progressBar = descriptionDialog.findViewById(R.id.description_progress_bar);
                TextView deckDescriptionText = descriptionDialog.findViewById(R.id.deck_description);
                ImageView deckImage = descriptionDialog.findViewById(R.id.pack_overview_img);

                progressBar.setVisibility(View.GONE);
                deckImage.setVisibility(View.VISIBLE);
                deckDescriptionText.setVisibility(View.VISIBLE);

                // Debug builds turn on Picasso's image-source indicators.
                if (BuildConfig.BUILD_TYPE.equals("debug")) {
                    Picasso.get().setIndicatorsEnabled(true);
                }

                Picasso.get().load(imageUrl)
                        .placeholder(R.drawable.ic_hourglass_card)
                        .into(deckImage);
                descriptionDialog.setTitle(name);
                deckDescriptionText.setText(description);
            }
        }


        @Override
        public void onSettingsLoaded(RemoteConfig remoteConfig) {
            long created = preferences.getLong("cache_created", 0);
            // Old cache files are cleared only when the remote expiration is later than the stored
            // creation time; with no time stored, 0 is used, so any positive expiration triggers
            // clearing.
            if (remoteConfig.getCacheExpiration() > created)
                clearOldCache(remoteConfig.getCacheExpiration());
            // A remote message is shown only when it is not empty, and its dismissal is logged.
            if (!remoteConfig.getMessage().isEmpty())
                showMessageDialog(remoteConfig.getMessage());
        }

        @Override
        public void onCountLoaded(long count, boolean showDemo) {

        }
    }
}
