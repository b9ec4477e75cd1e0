/*
 * Checks MainActivity's navigation drawer: the header for signed-out and signed-in users, the
 * saved background colour, the clear action, screenshots behind the storage permission, the
 * screens each item opens, and Up navigation to each screen's parent. Table states are built with
 * TableTest helpers. pick drives the drawer the way a user would, opening it without animation,
 * running the item, then closing it.
 */
package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static com.alrirex.metacards.ui.activities.TableTest.doubleTap;
import static com.alrirex.metacards.ui.activities.TableTest.dropOnCard;
import static com.alrirex.metacards.ui.activities.TableTest.dropOnTable;
import static com.alrirex.metacards.ui.activities.TableTest.firstStripCard;
import static com.alrirex.metacards.ui.activities.TableTest.openDeck;
import static com.alrirex.metacards.ui.activities.TableTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrirex.metacards.R;
import com.alrirex.metacards.ui.ImageViewTwoState;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Captured when the test object is made, and JUnit makes one per test, so tearDown restores
     * the zone that was in force before the screenshot test changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static NavigationView nav(MainActivity main) {
        return main.findViewById(R.id.nav_view);
    }

    /** Picks a drawer item as a user does: the drawer is open, the item is tapped, it closes. */
    private static void pick(MainActivity main, int item) throws Exception {
        // Opening without animation makes the drawer fully open at once.
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        settle(50);
        nav(main).getMenu().performIdentifierAction(item, 0);
        // The drawer's closing slide runs on drawing frames, which this host does not draw: end it.
        main.drawerLayout.closeDrawer(GravityCompat.START, false);
        settle(50);
    }

    /** The first colour swatch of the colour dialog: a tappable view with a colour background. */
    private static View swatch(View view) {
        // Depth-first search for the first view that has a click listener and a plain colour
        // background; it returns null if the dialog has none.
        if (view.hasOnClickListeners() && view.getBackground() instanceof ColorDrawable) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = swatch(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void headerShowsTheUserOrALoginButton() throws Exception {
        MainActivity main = startMain();
        View header = nav(main).getHeaderView(0);
        Menu menu = nav(main).getMenu();
        // Signed out, the header shows the login button instead of a name, exit is hidden and
        // upload is disabled.
        assertEquals(View.VISIBLE, header.findViewById(R.id.header_login_button).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.user_name).getVisibility());
        assertFalse(menu.findItem(R.id.nav_exit).isVisible());
        assertFalse(menu.findItem(R.id.nav_upload).isEnabled());
        header.findViewById(R.id.header_login_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        FirebaseAuth.getInstance().signInLocalUser("ann@example.com");
        // A new main screen is needed for the header to reflect the sign-in; the name shown is the
        // part of the email before the @.
        main = startMain();
        header = nav(main).getHeaderView(0);
        assertEquals("ann", ((TextView) header.findViewById(R.id.user_name)).getText().toString());
        assertEquals("ann@example.com", ((TextView) header.findViewById(R.id.user_email)).getText().toString());
        assertTrue(nav(main).getMenu().findItem(R.id.nav_exit).isVisible());
    }

    @Test
    public void backgroundColourIsKeptForTheNextStart() throws Exception {
        MainActivity main = startMain();
        pick(main, R.id.nav_bgr);
        View swatch = swatch(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        swatch.performClick();
        // The colour is read from the tapped swatch; a newly started main screen must show it too,
        // so it was stored and not just applied to the view.
        int colour = ((ColorDrawable) swatch.getBackground()).getColor();
        assertEquals(colour, ((ColorDrawable) main.workContainer.getBackground()).getColor());
        assertEquals(colour, ((ColorDrawable) startMain().workContainer.getBackground()).getColor());
    }

    @Test
    public void clearSendsEveryTableCardBackToItsDeck() throws Exception {
        MainActivity main = startMain();
        openDeck(main, 0);
        // One card from the deck at position 0 and one from position 1 go onto the table, leaving
        // the open strip with 2 cards.
        dropOnTable(main, 300, 200);
        openDeck(main, 1);
        dropOnTable(main, 100, 100);
        assertEquals(2, main.cardAdapter.getItemCount());

        pick(main, R.id.nav_clear);
        assertEquals(0, main.workContainer.getChildCount());
        // Clear empties the table; the open strip gets its card back and goes from 2 to 3, and the
        // deck with id 1 has its 4 front images again.
        assertEquals(3, main.cardAdapter.getItemCount());
        assertEquals(4, main.deckAdapter.findDeck(1).getFrontImages().size());
    }

    @Test
    public void clearTakesACardStillWaitingForItsPictureOnASubstrate() throws Exception {
        MainActivity main = startMain();
        openDeck(main, 3);
        ImageViewTwoState substrate = dropOnTable(main, 100, 100);
        doubleTap(substrate);
        openDeck(main, 0);
        ImageViewTwoState card = firstStripCard(main);
        // A null front bitmap makes this card look like it is still waiting for its picture when
        // it is dropped on the substrate from deck position 3.
        card.setFrontImageBitmap(null);
        dropOnCard(substrate, card);
        assertEquals(2, main.workContainer.getChildCount());

        pick(main, R.id.nav_clear);
        assertEquals(0, main.workContainer.getChildCount());
        // Both the substrate and the waiting card leave the table, and the strip of the deck at
        // position 0 is back to 4 cards.
        assertEquals(4, main.cardAdapter.getItemCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotAsksForStorageThenSavesAJpeg() throws Exception {
        // The current UTC hour, from epoch milliseconds.
        int hourNow = (int) (System.currentTimeMillis() / 3600000 % 24);
        // The offset (15 - h + 36) % 24 - 12 lies between -12 and +11 and makes local time about
        // 15:00. For example, at h = 20 it is 31 % 24 - 12 = -5, and 20 - 5 = 15; at h = 3 it is
        // -12, giving 15:00 the day before.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", (15 - hourNow + 36) % 24 - 12)));
        MainActivity main = startMain();
        pick(main, R.id.nav_screenshot);
        // The first screenshot request asks for storage with request code 101 and saves nothing
        // yet.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);

        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(main.getApplication()).grantPermissions(write);
        // The permission is granted in the shadow and then reported, so the save that follows can
        // write to external storage.
        main.onRequestPermissionsResult(101, write, new int[]{PackageManager.PERMISSION_GRANTED});
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/MetaCards");
        // Taking the first entry assumes the folder holds only this screenshot.
        String name = folder.list()[0];
        assertTrue(name.matches("MetaCards_\\d{14}\\.jpg"));
        // Taken in a zone where it is now about 15:00, the name holds the afternoon hour.
        assertTrue(Integer.parseInt(name.substring(18, 20)) > 12);
        assertEquals(main.getString(R.string.screenshot_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permanentlyDeniedStorageOffersTheSettings() throws Exception {
        MainActivity main = startMain();
        pick(main, R.id.nav_screenshot);
        main.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial reported for request 101 makes the screen show a dialog with the refused
        // message.
        assertNotNull(LoginActivityTest.dialogWith(main.getString(R.string.external_memory_permission_refused)));
    }

    @Test
    public void menuOpensAboutUploadDonateAndExitSignsOut() throws Exception {
        FirebaseAuth.getInstance().signInLocalUser("ann@example.com");
        MainActivity main = startMain();
        pick(main, R.id.nav_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pick(main, R.id.nav_upload);
        assertEquals(UserDecksActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pick(main, R.id.nav_donate);
        assertEquals(DonateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Exit signs the user out, opens login and finishes the main screen.
        pick(main, R.id.nav_exit);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The About screen's first content child is expected to be the text view holding the about
        // text.
        TextView aboutText = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.about_text), aboutText.getText().toString());
    }

    @Test
    public void upLeadsToTheRunningScreenThatOpenedEach() throws Exception {
        FirebaseAuth.getInstance().signInLocalUser("ann@example.com");
        // Each pair is a screen and the parent that Up must lead to.
        Class<?>[][] screens = {{DonateActivity.class, MainActivity.class}, {UserDecksActivity.class, MainActivity.class},
                {UserDeckPreviewActivity.class, UserDecksActivity.class}, {CreateDeckActivity.class, UserDecksActivity.class}};
        for (Class<?>[] screen : screens) {
            AppCompatActivity activity = Robolectric.buildActivity(screen[0].asSubclass(AppCompatActivity.class)).setup().get();
            // clickMenuItem returns true only when the home item was handled.
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            // The parent intent comes from the parent each activity declares, so this checks the
            // declared parent.
            assertEquals(screen[1].getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
        }
        // The system brings a single-top parent back as it is, rather than starting it afresh.
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo main = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.launchMode);
    }
}
