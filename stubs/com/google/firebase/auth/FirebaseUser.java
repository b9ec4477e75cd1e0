// Stand-in for Firebase Authentication (not served here): a signed-in local user.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Only uid, e-mail and name; no tokens or providers.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /** Local users have no photo. */
    public Uri getPhotoUrl() {
        return null;
    }
}
