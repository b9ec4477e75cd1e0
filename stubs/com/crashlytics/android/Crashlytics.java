// Stand-in for Crashlytics (not served here): crash-report logs and keys go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * Only logged; no key is kept for a crash report.
     */
    public static void setBool(String key, boolean value) {
        Log.d(TAG, "setBool " + key + "=" + value);
    }
}
