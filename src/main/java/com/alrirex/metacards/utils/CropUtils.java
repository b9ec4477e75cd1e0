/*
 * Prepares images at the card size of 500 by 750 pixels, a 2:3 ratio. One path builds a uCrop
 * intent that lets the user crop to 2:3, with the output capped at 500x750. The other path,
 * cropToCardSize, needs no user input: it scales the image to cover the card, cuts out the centred
 * 500x750 part and saves it as a JPEG in the cache directory.
 */
package com.alrirex.metacards.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import com.alrirex.metacards.R;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropUtils {

    public static Intent createCropIntentAuto(Context context, Uri source) {
        String destinationFileName = "file://" + context.getCacheDir().toString()
                + File.separator + System.currentTimeMillis() + ".jpg";
        return createCropIntent(context, source, destinationFileName);
    }

    public static Intent createCropIntent(Context context, Uri source, String resultFileName) {
        UCrop.Options options = new UCrop.Options();
        options.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        options.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));

        UCrop uCrop = UCrop.of(source, Uri.parse(resultFileName));

        float ratioX, ratioY;
        ratioX = 2.f;
        ratioY = 3.f;

        uCrop = uCrop.withAspectRatio(ratioX, ratioY);

        int width, height;
        width = 500;
        height = 750;

        uCrop = uCrop.withMaxResultSize(width, height);

        return uCrop.withOptions(options).getIntent(context);
    }

    public static boolean isTwoThirdsRatio(Bitmap bitmap) {
        // Compares width/height times 100, rounded, with 67. For example, 400x600 gives 66.67,
        // which rounds to 67 and matches, while 500x740 gives 67.57, which rounds to 68 and does
        // not.
        int ratio =
                Math.round(((float) bitmap.getWidth() / (float) bitmap.getHeight()) * 100);
        return ratio == Math.round((2.0f / 3.0f) * 100);
    }

    public static Uri cropToCardSize(Context context, Uri uri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            if (bitmap == null) {
                // A null bitmap becomes a single pixel, which is then scaled up to 750x750 and
                // centre-cropped like any other image.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            if (bitmap.getWidth() == 500 && bitmap.getHeight() == 750) {
                return uri; // already has the card dimensions
            }
            bitmap = scaleToCardSize(bitmap);
            Bitmap croppedBitmap = Bitmap.createBitmap(500, 750, Bitmap.Config.ARGB_8888);

            Rect srcRect = centerCropRect(bitmap);
            Rect dstRect = new Rect(0, 0, 500, 750);
            Canvas canvas = new Canvas(croppedBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, srcRect, dstRect, new Paint());
            // The output name comes from the source URI's hash, so cropping the same URI again
            // overwrites the same cache file.
            String filePath = context.getCacheDir().toString()
                    + File.separator + uri.hashCode() + ".jpg";
            try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
                // Returns a file-scheme URI only when compression succeeds; a failed compress or
                // an IOException falls through to returning the source URI unchanged.
                if (croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)) {
                    return Uri.parse(filePath).buildUpon().scheme("file").build();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uri;
    }

    private static Rect centerCropRect(Bitmap bitmap) {
        // Expects a bitmap that already covers 500x750 after scaleToCardSize. For a 750x750 image,
        // x is 125 and y is 0, which gives the rectangle from 125,0 to 625,750.
        int x = (bitmap.getWidth() - 500) / 2;
        int y = (bitmap.getHeight() - 750) / 2;
        return new Rect(x, y, x + 500, y + 750);
    }

    /**
     * Keeps the aspect ratio and covers 500x750: an image wider than 2:3 gets height 750, so
     * 1000x1000 becomes 750x750, and a narrower one gets width 500, so 600x1200 becomes 500x1000.
     */
    private static Bitmap scaleToCardSize(Bitmap in) {
        float ratio = (float) in.getWidth() / (float) in.getHeight();
        int newWidth, newHeight;
        // fit the card height, keeping the aspect ratio
        if (ratio > 2.f / 3.f) {
            newHeight = 750;
            newWidth = Math.round(750 * ratio);
        } else {
            // fit the card width
            newWidth = 500;
            newHeight = Math.round(
                    500 * (1 / ratio));
        }
        return Bitmap.createScaledBitmap(in, newWidth, newHeight, true);
    }
}
