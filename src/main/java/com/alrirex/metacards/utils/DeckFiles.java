/*
 * Manages per-deck folders and image files in the app's external files directory. Folder names
 * come from the hashCode of the deck name, giving decks/deck<hash>. The images inside are named by
 * ImagePaths.buildImageFileName as name_NNN.jpg, and removeImageAndShift and parseImageIndex rely
 * on that naming.
 */
package com.alrirex.metacards.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class DeckFiles {

    /**
     * Builds a path for the specified deck folder under the given root folder.
     *
     * @param mountPoint the root folder where common files are stored
     * @param deckName the deck name
     */
    public static String buildDeckPath(String mountPoint, String deckName) {
        // Unlike getDeckDir, this uses the bare hash with no deck prefix, giving
        // <mountPoint>/<hash>.
        return String.format("%s%s%s", mountPoint, File.separator,
                deckName.hashCode());
    }

    public static String getDeckDir(Context context, String deckName) {
        String deckFolderName = "deck" + deckName.hashCode();
        return String.format("%s/%s/%s", context.getExternalFilesDir(null).toString(), "decks",
                deckFolderName);
    }

    public static boolean ensureDeckDir(Context context, String deckName) {
        String deckFolderName = "deck" + deckName.hashCode();
        // Records in Crashlytics whether external storage is emulated or removable before the
        // folder is made.
        Crashlytics.setBool("externalEmul", Environment.isExternalStorageEmulated());
        Crashlytics.setBool("externalRemovable", Environment.isExternalStorageRemovable());
        String filesDir = context.getExternalFilesDir(null).toString();
        Crashlytics.log(Log.DEBUG, "FileUils", "deck folder name " + "decks");
        File deckDir = new File(
                filesDir + File.separator + "decks"
                        + File.separator + deckFolderName);
        if (!deckDir.exists()) {
            // Returns the result of mkdirs when the folder is new, and true when it already
            // exists.
            return deckDir.mkdirs();
        } else {
            return true;
        }
    }

    public static void removeImageAndShift(Context context, String deckName, int imageIndex,
            int maxIndex) {
        String imageToRemovePath =
                getDeckDir(context, deckName) + File.separator + ImagePaths.buildImageFileName(
                        deckName, imageIndex);
        File toRemove = new File(imageToRemovePath);
        toRemove.delete();
        String srcPath, dstPath;
        // shift every following image one index down
        for (int i = imageIndex; i < maxIndex; ++i) {
            srcPath = getDeckDir(context, deckName)
                    + File.separator + ImagePaths.buildImageFileName(deckName, i + 1);
            dstPath = getDeckDir(context, deckName)
                    + File.separator + ImagePaths.buildImageFileName(deckName, i);
            File src = new File(srcPath);
            File dst = new File(dstPath);
            src.renameTo(dst);
        }
    }

    public static int parseImageIndex(String fileName) {
        // For deck_007.jpg, the part after the first underscore is 007.jpg; splitting that on the
        // regex .j leaves 007, which parses to 7.
        return Integer.parseInt(fileName.split("_")[1].split(".j")[0]);
    }
}
