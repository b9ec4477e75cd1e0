/*
 * Tests what MainActivity does once per launch: when the rating prompt appears, how two back
 * presses close the screen, and whether each tutorial shows only once. Every startMain call builds
 * a fresh MainActivity, and the test treats it as one more launch. The helpers come from
 * TableTest, LoginActivityTest and StartApp. settle moves the clock forward so that dialogs,
 * toasts and overlays can appear or go away before a check runs. Robolectric resets preferences
 * between tests, so each test starts counting launches from zero.
 */
package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static com.alrirex.metacards.ui.activities.LoginActivityTest.dialogWith;
import static com.alrirex.metacards.ui.activities.TableTest.dropOnTable;
import static com.alrirex.metacards.ui.activities.TableTest.openDeck;
import static com.alrirex.metacards.ui.activities.TableTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrirex.metacards.R;

import me.toptas.fancyshowcase.FancyShowCaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    /** The tutorial overlay showing over the screen, or null. */
    private static FancyShowCaseView overlay(MainActivity main) {
        // The tutorial overlay is added as a direct child of the activity's content frame, so only
        // that one level is searched, and the first match is returned.
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FancyShowCaseView) return (FancyShowCaseView) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void rateDialogOnTheThirdSessionAndOkNeverAgain() throws Exception {
        // The first launch. dialogWith returns null when no dialog with that text is showing.
        String rate = startMain().getString(R.string.rateus_text);
        assertNull(dialogWith(rate));
        startMain();
        assertNull(dialogWith(rate));
        // The third launch is the first one that shows the prompt.
        MainActivity third = startMain();
        AlertDialog dialog = (AlertDialog) dialogWith(rate);
        // The positive button opens the Play Store page for the app's package. settle lets the
        // click handler start that activity before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals("market://details?id=com.alrirex.metacards", store.getDataString());
        // After the dialog is dismissed, nothing may raise it again, even on a fourth launch.
        dialog.dismiss();
        assertNull(dialogWith(rate));
        startMain();
        assertNull(dialogWith(rate));
    }

    @Test
    public void cancelledRateDialogWaitsAWeek() throws Exception {
        startMain();
        startMain();
        MainActivity third = startMain();
        // The time is taken before the click, so a stored time at least one week after it shows
        // the delay was added to the click time.
        long now = System.currentTimeMillis();
        ((AlertDialog) dialogWith(third.getString(R.string.rateus_text)))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(10);
        // The default of 0 makes the assertion fail if the key was never written.
        long when = PreferenceManager.getDefaultSharedPreferences(third).getLong("when_show_dialog", 0);
        assertTrue(when >= now + DateUtils.WEEK_IN_MILLIS);
        // This fourth launch falls inside the week, so no prompt shows.
        startMain();
        assertNull(dialogWith(third.getString(R.string.rateus_text)));
    }

    @Test
    public void turningTheDeviceIsNoNewSession() throws Exception {
        // setup and two recreate calls make three activity instances. If a recreation counted as a
        // launch, the third instance would show the prompt.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        controller.recreate();
        settle(300);
        assertNull(dialogWith(controller.get().getString(R.string.rateus_text)));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity main = startMain();
        main.onBackPressed();
        assertEquals(main.getString(R.string.click_back_twice), ShadowToast.getTextOfLatestToast());
        // Waiting 2100 ms goes past the two-second window, so the next press counts as a first
        // press again and only shows the toast.
        settle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tutorialsShowOnceEach() throws Exception {
        MainActivity main = startMain();
        assertNotNull(overlay(main));
        long t = SystemClock.uptimeMillis();
        // A touch anywhere on the overlay dismisses it, and the 600 ms settle leaves time for it
        // to be removed from the content frame.
        overlay(main).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle(600);
        assertNull(overlay(main));
        // A fresh launch shows no main-screen tutorial, so the fact that it was seen outlives the
        // activity.
        assertNull(overlay(startMain()));

        // Opening a deck starts a second tutorial, made of three steps about the card strip.
        openDeck(main, 0);
        assertNotNull(overlay(main));
        // The strip steps: tap through all three.
        for (int step = 0; step < 3; step++) {
            t = SystemClock.uptimeMillis();
            overlay(main).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            settle(600);
        }
        assertNull(overlay(main));
        // The first card placed on the table brings up a further tutorial that explains how to
        // flip a card.
        dropOnTable(main, 300, 200);
        TextView message = overlay(main).findViewById(R.id.tutorial_message);
        assertEquals(main.getString(R.string.tutorial_card_flip), message.getText().toString());
    }
}
