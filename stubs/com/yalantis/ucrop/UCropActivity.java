// Stand-in for uCrop (not served here): a plain screen that centre-crops the image to the ratio.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    private Uri source;
    private Uri destination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        source = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        destination = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(intent.getIntExtra(UCrop.EXTRA_STATUS_BAR_COLOR, Color.BLACK));
        }

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        TextView toolbar = new TextView(this);
        toolbar.setText("Crop");
        toolbar.setTextColor(Color.WHITE);
        toolbar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        toolbar.setPadding(padding, padding, padding, padding);
        toolbar.setBackgroundColor(intent.getIntExtra(UCrop.EXTRA_TOOLBAR_COLOR, Color.DKGRAY));

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageURI(source);

        Button done = new Button(this);
        done.setText("Done");
        // Done crops at once to the largest centred region of the ratio, whereas uCrop's own
        // screen lets the user pan, zoom and rotate first.
        done.setOnClickListener(view -> cropAndFinish());

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(Color.BLACK);
        screen.addView(toolbar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        screen.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        screen.addView(done, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(screen);
    }

    private void cropAndFinish() {
        try {
            Bitmap original = decodeSource();
            if (original == null) {
                throw new IOException("Cannot decode " + source);
            }
            Bitmap result = scaleToMaxSize(cropToAspectRatio(original));
            try (OutputStream out = new FileOutputStream(new File(destination.getPath()))) {
                if (!result.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("Cannot write " + destination);
                }
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, destination));
        } catch (IOException | SecurityException e) {
            // The error is stored as a String, whereas uCrop stores the Throwable itself and its
            // getError casts it back, so that cast would fail on this result.
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e.toString()));
        }
        finish();
    }

    private Bitmap decodeSource() throws IOException {
        if (source == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(source)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The largest centred part of the bitmap with the requested ratio; all of it without one. */
    private Bitmap cropToAspectRatio(Bitmap bitmap) {
        float ratioX = getIntent().getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
        float ratioY = getIntent().getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
        if (ratioX <= 0 || ratioY <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = ratioX / ratioY;
        int cropWidth = width;
        int cropHeight = height;
        if ((float) width / height > ratio) {
            cropWidth = Math.max(1, Math.min(width, Math.round(height * ratio)));
        } else {
            cropHeight = Math.max(1, Math.min(height, Math.round(width / ratio)));
        }
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
    }

    /** Shrinks the bitmap to fit the requested maximum size; never enlarges it. */
    private Bitmap scaleToMaxSize(Bitmap bitmap) {
        int maxWidth = getIntent().getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = getIntent().getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        if (maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
