/*
 * Static checks of whether the app holds storage, overlay and package-install rights, each
 * choosing the test by API level. Below Marshmallow, storage and overlay always pass.
 */
package com.prinetix.touchpomarketplace.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.prinetix.touchpomarketplace.SingletonsKt;

public abstract class PermissionsHelper {
    /**
     * True when install or storage access is missing. Overlay permission does not count here.
     */
    public static boolean showPermissionsRequestActivity() {
        return !checkRequestInstallPermission() || !checkExternalStoragePermission();
    }

    public static boolean checkExternalStoragePermission() {
        // Before Marshmallow, permissions are granted at install time, so there is nothing to
        // check at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // Always allowed
            return true;
        }

        // From Android 11, only all-files access counts. The write permission is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11.0+
            return Environment.isExternalStorageManager();
        } else {
            return ContextCompat.checkSelfPermission(SingletonsKt.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static boolean checkDrawOverPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(SingletonsKt.getAppContext());
    }

    public static boolean checkRequestInstallPermission() {
        // When silent install is available, none of the settings checks below run.
        if (RootHelper.isSilentInstallAvailable()) {
            return true;
        }

        Context ctx = SingletonsKt.getAppContext();
        try {
            // Before Oreo, each API range reads the global unknown-sources setting from the table
            // shown, and 1 means allowed. From Oreo the check is this app's own install
            // permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Secure.getInt(ctx.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return Settings.Global.getInt(ctx.getContentResolver(),
                        Settings.Global.INSTALL_NON_MARKET_APPS) == 1;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return Settings.Secure.getInt(ctx.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
            } else {
                return ctx.getPackageManager().canRequestPackageInstalls();
            }
        } catch (Settings.SettingNotFoundException e) {
            return true;
        }
    }
}
