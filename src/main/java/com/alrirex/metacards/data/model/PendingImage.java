/*
 * Holds a Uri with a ready flag that stays false until setReady is called; both can be changed
 * after construction.
 */
package com.alrirex.metacards.data.model;

import android.net.Uri;

public class PendingImage {
    private boolean ready = false;
    private Uri uri;

    public PendingImage(Uri uri) {
        this.uri = uri;
    }

    public boolean isReady() {
        return ready;
    }

    public Uri getUri() {
        return uri;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
