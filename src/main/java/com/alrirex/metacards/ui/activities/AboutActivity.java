/*
 * Builds the about screen in code from one padded TextView that shows the about_text string
 * resource, with no layout file.
 */
package com.alrirex.metacards.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.alrirex.metacards.R;

/**
 * A plain screen about the app.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView aboutText = new TextView(this);
        // Converts 16 dp to whole pixels by the screen density. At density 2.0 this gives 32 px;
        // Math.round handles fractional densities such as 1.5, which gives 24.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        aboutText.setPadding(padding, padding, padding, padding);
        aboutText.setText(R.string.about_text);
        // The TextView itself becomes the whole content view, so nothing else is laid out around
        // it.
        setContentView(aboutText);
    }
}
