package com.alrirex.metacards.ui.activities;

import static com.alrirex.metacards.StartApp.settle;
import static com.alrirex.metacards.StartApp.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alrirex.metacards.R;
import com.alrirex.metacards.ui.DecksAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        startHost();
    }

    @Test
    public void continueWithoutAccountOpensDeckList() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.anonymous_login_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle(300);
        DecksAdapter decks = (DecksAdapter) main.deckRecycler.getAdapter();
        assertEquals(4, decks.getItemCount());
        // Signed out: sorted by id, and the stored availability stands.
        assertEquals("forest", decks.getDecks().get(0).getName());
        assertEquals("city", decks.getDecks().get(2).getName());
        assertFalse(decks.getDecks().get(2).isAvailable());
    }
}
