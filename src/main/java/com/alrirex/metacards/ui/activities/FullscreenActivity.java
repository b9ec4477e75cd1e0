/*
 * Shows one image full screen in a zoomable PhotoView, taken from the "url" intent extra.
 */
package com.alrirex.metacards.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.alrirex.metacards.R;
import com.alrirex.metacards.utils.DeckFiles;

import java.io.File;

public class FullscreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        String tempPath = getCacheDir() + File.separator + "temp";
        String imageUrl = getIntent().getStringExtra("url");
        Uri imageUri;
        // A value containing "Android/" is used as a URI as given; any other value is resolved by
        // DeckFiles.buildDeckPath under the cache's "temp" folder and given a file scheme.
        if (imageUrl.contains("Android/")) {
            imageUri = Uri.parse(imageUrl);
        } else {
            imageUri = Uri.parse("file://" + DeckFiles.buildDeckPath(tempPath, imageUrl));
        }
        PhotoView photoView = findViewById(R.id.fullscreen_image);
        photoView.setImageURI(imageUri);
    }
}
