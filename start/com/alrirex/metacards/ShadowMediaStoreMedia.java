/*
 * Replaces MediaStore.Images.Media.getBitmap under Robolectric so that callers get the real
 * decoded picture behind a uri.
 */
package com.alrirex.metacards;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Host part of the start, not app code: stands in for a device's
 * MediaStore.Images.Media.getBitmap, which decodes the picture behind a uri. Robolectric's own
 * shadow answers a blank bitmap; this one reads the uri through the content resolver and decodes
 * it with BitmapFactory. robolectric.properties registers it for the start and every test.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // openInputStream throws when the uri cannot be opened. decodeStream returns null for data
        // it cannot decode, so callers get null and no exception in that case. The stream is
        // closed either way.
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
