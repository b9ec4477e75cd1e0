/*
 * Logs a "remote_dismiss" analytics event through the MainActivity set in its field whenever its
 * dialog is dismissed.
 */
package com.alrirex.metacards.ui.activities;

import android.content.DialogInterface;

class RemoteDismissListener implements DialogInterface.OnDismissListener {

    MainActivity activity;

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.analytics.logEvent("remote_dismiss", null);
    }
}
