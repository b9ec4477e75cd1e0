/*
 * Entry screen that sends signed-in users through a short splash to MainActivity and offers
 * everyone else email sign-in or entry without signing in. Google Play Services are checked first;
 * a resolvable problem is shown as a dialog that closes the activity when dismissed. First
 * launches also show a disclaimer, and accepting or dismissing it is stored in default shared
 * preferences. Email sign-in goes through FirebaseUI and returns under request code 1.
 */
package com.alrirex.metacards.ui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.alrirex.metacards.R;

import java.util.Arrays;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getName();
    /**
     * Bound to the main looper so the delayed step runs on the UI thread; the same Runnable
     * instance is posted and removed, which is what lets onDestroy cancel it.
     */
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    private final Runnable splashTimeout = () -> onSplashTimeout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPlayServices();
        // The layout depends on auth state: a signed-in user gets the splash layout, and no
        // buttons are wired on that path.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // User is signed in
            setContentView(R.layout.activity_login_authed);
            showSplashThenMain();
        } else {
            setContentView(R.layout.activity_login);

            if (isFirstRun()) {
                showDisclaimer();
            }

            Button loginButton = findViewById(R.id.login_button);
            TextView anonymousLoginButton = findViewById(R.id.anonymous_login_button);
            // Wraps the label in an HTML underline tag so the text view reads like a link.
            anonymousLoginButton.setText(Html.fromHtml("<u>" + getText(R.string.login_anonymous) + "</u>"));

            loginButton.setOnClickListener(view -> onLoginClicked(view));
            anonymousLoginButton.setOnClickListener(view -> onAnonymousLoginClicked(view));
        }
    }

private void onLoginClicked(View view) {
    startEmailSignIn();
}

    private void onAnonymousLoginClicked(View view) {
    // Opens the main screen directly; no Firebase sign-in happens on this path.
    openMainActivity();
}

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false; a dialog appears only when Play Services
        // reports the problem as user-resolvable, and otherwise nothing is shown.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = apiAvailability.getErrorDialog(this, resultCode, 2404);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the error dialog in any way closes the login screen.
                        finish();
                    }
                });
                dialog.show();
            }
            return false;
        }
        return true;
    }

private void showSplashThenMain() {
    // Delay of 2500 ms before moving on to the main screen.
    // A screen destroyed before then removes the pending step in onDestroy.
    splashHandler.postDelayed(splashTimeout, 2500);
}

private void onSplashTimeout() {
    openMainActivity();
}

private void startEmailSignIn() {
    // Re-checks the current user so someone already signed in skips the flow; the flow offers only
    // the email provider.
    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
        // Not signed in, launch the Sign In activity
        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setLogo(R.mipmap.ic_launcher)
                        .setTosAndPrivacyPolicyUrls("https://policy.example/privacy",
                                "https://policy.example/privacy")
                        .setAvailableProviders(
                                Arrays.asList(new AuthUI.IdpConfig.EmailBuilder()
                                        .build()
                                )).build(),
                1);
    } else {
        openMainActivity();
    }
}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed sign-in leaves the user on this screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            openMainActivity();
        }
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so Back from the main screen
        // does not return here.
        finish();
    }

    private void showDisclaimer() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dear_users)
                .setMessage(R.string.disclaimer_message)
                .setPositiveButton(android.R.string.ok, (disclaimer, which) -> onDisclaimerAccepted(disclaimer, which))
                .setOnDismissListener(disclaimer -> onDisclaimerDismissed(disclaimer))
                .create();
        dialog.show();
    }

    private void onDisclaimerAccepted(DialogInterface dialog, int which) {
        // Pressing OK also dismisses the dialog, so the flag may be written twice, both times with
        // false.
        markFirstRunDone();
    }

    private void onDisclaimerDismissed(DialogInterface dialog) {
        markFirstRunDone();
    }

    private boolean isFirstRun() {
        // Defaults to true when the key is absent, so a fresh install shows the disclaimer.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFirstRun", true);
    }

    @Override
    protected void onDestroy() {
        splashHandler.removeCallbacks(splashTimeout);
        super.onDestroy();
    }

    private void markFirstRunDone() {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // isFirstRun sees false immediately.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isFirstRun", false).apply();

    }

}
