// Stand-in for FirebaseUI Auth (not served here): builds the Intent for the local e-mail SignInActivity.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    /** Intent extra with the logo drawable resource id (0 = no logo). */
    static final String EXTRA_LOGO = "com.firebase.ui.auth.extra.LOGO";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** Signs out through FirebaseAuth; the returned Task is already complete. */
    public Task<Void> signOut(Context context) {
        // Only FirebaseAuth is signed out, unlike FirebaseUI, which also signs out of the identity
        // providers it used.
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public class SignInIntentBuilder {
        private int logo;

        public SignInIntentBuilder setLogo(int drawableRes) {
            logo = drawableRes;
            return this;
        }

        /** Accepted for the callers' sake: the local sign-in screen shows no terms. */
        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            return this;
        }

        /** Accepted for the callers' sake: e-mail is the only local provider. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        /** An explicit Intent for SignInActivity; needs FirebaseApp.initializeApp first. */
        public Intent build() {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            return new Intent(context, SignInActivity.class).putExtra(EXTRA_LOGO, logo);
        }
    }

    public static class IdpConfig {
        private IdpConfig() {
            // Only made by the builders below.
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
