/*
 * Builds names and storage paths for deck images, and turns Firebase Storage paths into download
 * URLs delivered through a callback. Image files are named deckName_NNN.jpg, with the number
 * zero-padded to three digits.
 */
package com.alrirex.metacards.utils;

import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;

import java.util.Locale;

public class ImagePaths {

    public static String buildImagePath(String host, String deckName, int num) {
        // Adds a missing trailing slash, so hosts root and root/ both give root/deck/deck_005.jpg
        // for deck name deck and number 5.
        if (!host.endsWith("/")) {
            host += "/";
        }
        host += deckName + "/";
        return String.format(
                Locale.getDefault(), "%s%s_%03d.jpg", host, deckName, num);
    }

    public static String buildImageFileName(String deckName, int num) {
        return String.format(Locale.getDefault(), "%s_%03d.jpg", deckName, num);
    }

    public static String getFileExtension(String path) {
        // A path with no dot yields the whole path, since lastIndexOf returns -1.
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public static String getLocalizedPath(String path) {
        String lang = Locale.getDefault().getLanguage();
        // Only Russian gets _ru; every other language falls back to _en.
        switch (lang) {
            case "ru":
                return path + "_ru";
            default:
                return path + "_en";
        }
    }

    /**
     * The callback runs when the download-URL task completes, with null when the task failed.
     */
    public static void fetchDownloadUrl(String path, UriCallback callback) {
        FirebaseStorage.getInstance()
                .getReferenceFromUrl(path)
                .getDownloadUrl()
                .addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override public void onComplete(Task<Uri> task) {
                        callback.onGetUri(task.isSuccessful() ? task.getResult() : null);
                    }
                });
    }

    public static String getBackImageUrl(String uid, String deckName) {
        // Points at back.jpg inside the user's folder for that deck, in a fixed storage bucket.
        return "gs://sample-bucket.example/user_decks/" + uid + "/" + deckName + "/back.jpg";
    }

    public interface UriCallback {
        void onGetUri(Uri uri);
    }
}
