// Stand-in for Firebase Authentication (not served here): one local user, kept in SharedPreferences across starts.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {
    private static final String PREFS_NAME = "firebase_auth_standin";
    private static final String KEY_EMAIL = "email";
    private static FirebaseAuth instance;

    private final FirebaseApp app;

    private FirebaseUser currentUser;
    /** True once the in-memory user is authoritative (read back from preferences, or set in this process). */
    private boolean restored;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    /** One instance per initialized FirebaseApp. */
    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    /** The signed-in user, or null when signed out. */
    public synchronized FirebaseUser getCurrentUser() {
        if (!restored) {
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                restored = true;
                String email = prefs.getString(KEY_EMAIL, null);
                // Only the e-mail is stored, so the user is rebuilt from it alone; no token is
                // kept or refreshed, unlike Firebase.
                currentUser = email != null ? newUser(email) : null;
            }
        }
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
        restored = true;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().remove(KEY_EMAIL).apply();
        }
    }

    /**
     * Stand-in's own sign-in: makes the user for this e-mail the current one and remembers it.
     * The uid is "local" + 16 lowercase hex digits of the e-mail's SHA-256, safe as a database path segment.
     */
    public synchronized FirebaseUser signInLocalUser(String email) {
        currentUser = newUser(email);
        restored = true;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(KEY_EMAIL, email).apply();
        }
        return currentUser;
    }

    private static FirebaseUser newUser(String email) {
        int at = email.indexOf('@');
        String displayName = at >= 0 ? email.substring(0, at) : email;
        return new FirebaseUser(uidFor(email), email, displayName);
    }

    private static String uidFor(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.getBytes(StandardCharsets.UTF_8));
            // The same e-mail always yields the same uid on every install, whereas Firebase
            // assigns each account a random uid on its servers.
            return "local" + String.format("%016x", ByteBuffer.wrap(digest).getLong());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /** The preferences of the initialized FirebaseApp, or null before FirebaseApp.initializeApp. */
    private static SharedPreferences prefs() {
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (IllegalStateException notInitialized) {
            return null;
        }
    }
}
