/*
 * Stores two one-way flags in the default shared preferences. The deck tip and the slot tip each
 * read true until their hide method sets the flag to false. apply writes to disk in the
 * background, but the in-memory value changes at once, so a read right afterwards already sees
 * false.
 */
package com.alrirex.metacards.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefsHelper {

    public static boolean shouldShowDeckTip(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("show_user_deck_tip", true);
    }

    public static void hideDeckTip(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("show_user_deck_tip", false)
                .apply();
    }

    public static boolean shouldShowSlotTip(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("show_slot", true);
    }

    public static void hideSlotTip(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("show_slot", false)
                .apply();
    }
}
