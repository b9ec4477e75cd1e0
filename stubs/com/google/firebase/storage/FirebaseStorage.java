// Stand-in for Firebase Cloud Storage (not served here): serves gs:// urls from one local folder.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final FirebaseApp app;

    private File rootDirectory;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    /** One instance per initialized FirebaseApp. */
    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    /** Stand-in's own seeding: the folder that the path of every gs://<bucket>/<path> url is resolved under. */
    public synchronized void setRootDirectory(File dir) {
        rootDirectory = dir;
    }

    synchronized File getRootDirectory() {
        return rootDirectory;
    }

    /** Accepts gs://<bucket>/<path> (any bucket maps to the same folder); other urls throw IllegalArgumentException. */
    public StorageReference getReferenceFromUrl(String url) {
        String prefix = "gs://";
        if (url == null || !url.startsWith(prefix)) {
            throw new IllegalArgumentException("Not a gs://<bucket>/<path> url: " + url);
        }
        String rest = url.substring(prefix.length());
        int slash = rest.indexOf('/');
        if (slash == 0 || rest.isEmpty()) {
            throw new IllegalArgumentException("Missing bucket in url: " + url);
        }
        return new StorageReference(this, slash < 0 ? "" : rest.substring(slash + 1));
    }
}
