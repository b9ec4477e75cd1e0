// Stand-in for FirebaseUI Auth (not served here): a code-built screen that signs in a local user by e-mail.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(AuthUI.EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }

        emailField = new EditText(this);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setHint("E-mail");
        layout.addView(emailField);

        Button signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(view -> signIn());
        layout.addView(signInButton);

        setContentView(layout);
    }

    private void signIn() {
        String email = emailField.getText().toString().trim();
        // Only an '@' is checked; no password is asked.
        if (email.indexOf('@') < 0) {
            emailField.setError("Enter an e-mail address");
            return;
        }
        FirebaseAuth.getInstance().signInLocalUser(email);
        // No data Intent comes back with RESULT_OK, unlike FirebaseUI, whose result carries the
        // sign-in response.
        setResult(RESULT_OK);
        finish();
    }
}
