// Stand-in for EasyPermissions (not served here): a dialog that leads to the app's system settings.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

public class AppSettingsDialog {

    private static final int SETTINGS_REQUEST_CODE = 16061;

    private final Activity host;
    private final int titleRes;
    private final int rationaleRes;

    private AppSettingsDialog(Builder builder) {
        host = builder.host;
        titleRes = builder.titleRes;
        rationaleRes = builder.rationaleRes;
    }

    /**
     * Builder values that were never set reach AlertDialog as resource id 0, whereas
     * EasyPermissions falls back to its own default title and rationale.
     */
    public void show() {
        new AlertDialog.Builder(host)
                .setTitle(titleRes)
                .setMessage(rationaleRes)
                .setPositiveButton("Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", host.getPackageName(), null));
                    host.startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static class Builder {

        private final Activity host;
        private int titleRes;
        private int rationaleRes;

        public Builder(Activity host) {
            this.host = host;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setRationale(int rationaleRes) {
            this.rationaleRes = rationaleRes;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
