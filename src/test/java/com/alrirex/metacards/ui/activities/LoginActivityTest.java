/*
 * Checks the ways through LoginActivity: continuing without an account, email sign-in through
 * SignInActivity, the splash shown to a signed-in user, the first-run disclaimer, and the Play
 * services dialog. dialogWith and holds are shared with DeckListTest and MenuTest. They find a
 * dialog that is still showing by searching its view tree for text, so a dialog can be matched by
 * its message whatever its type.
 */
package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrirex.metacards.R;
import com.alrirex.metacards.ui.DecksAdapter;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    /** The showing dialog with a text view that holds the text, or null. */
    static Dialog dialogWith(String text) {
        // The shown-dialogs list also keeps dialogs that were dismissed, hence the isShowing
        // filter; the first match, in the order shown, wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) return dialog;
        }
        return null;
    }

    private static boolean holds(View view, String text) {
        // The match uses contains, so a fragment such as "Google Play services" finds a longer
        // message; the search goes depth-first through every child group.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void continueWithoutAccountOpensDeckList() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.anonymous_login_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // The main screen is built from the very intent login started, so any extras it carries
        // reach it, and the settle lets the deck list load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(300);
        DecksAdapter decks = (DecksAdapter) main.deckRecycler.getAdapter();
        assertEquals(4, decks.getItemCount());
        // Signed out: sorted by id, and the stored availability stands.
        assertEquals("forest", decks.getDecks().get(0).getName());
        assertEquals("city", decks.getDecks().get(2).getName());
        assertFalse(decks.getDecks().get(2).isAvailable());
    }

    @Test
    public void disclaimerShowsOnFirstRunOnly() {
        String disclaimer = RuntimeEnvironment.getApplication().getString(R.string.disclaimer_message);
        // The first start shows the disclaimer; dismissing it and idling the main looper lets the
        // dismissal's posted work run before the second start.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Dialog first = dialogWith(disclaimer);
        assertNotNull(first);
        first.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the shown list makes the second lookup see only the dialogs from the second
        // start.
        ShadowDialog.reset();

        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(dialogWith(disclaimer));
    }

    @Test
    public void dismissingPlayServicesDialogClosesScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog playServices = dialogWith("Google Play services");
        assertNotNull(playServices);
        assertFalse(login.isFinishing());
        playServices.dismiss();
        // The dismiss listener runs through the main looper, so the screen only finishes after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void emailSignInOpensMainAndCancelStays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());

        // A cancelled sign-in starts nothing and leaves login open.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        // The sign-in form is the first child of the content view; its EditText and Button are
        // then found by type, and if either is missing the test fails with NullPointerException.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        EditText email = null;
        Button button = null;
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof EditText) email = (EditText) form.getChildAt(i);
            else if (form.getChildAt(i) instanceof Button) button = (Button) form.getChildAt(i);
        }
        email.setText("ann@example.com");
        button.performClick();
        // Submitting an email ends the screen with RESULT_OK and signs that address in.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        // Only a RESULT_OK from the sign-in screen moves on to MainActivity and finishes login.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signedInUserSeesSplashThenMain() throws Exception {
        FirebaseAuth.getInstance().signInLocalUser("bob@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A signed-in user gets the splash layout, which has no login button.
        assertNull(login.findViewById(R.id.login_button));
        // Nothing starts after 2400 ms but MainActivity has started by 2600 ms, so the splash ends
        // somewhere between the two.
        settle(2400);
        assertNull(shadowOf(login).getNextStartedActivity());
        settle(200);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Back during the splash leaves the app: the main screen does not follow.
        ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        // Back, then pausing, stopping and destroying the screen, must cancel the pending start;
        // 2600 ms covers the whole splash delay.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        settle(2600);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
