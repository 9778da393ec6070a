/*
 * Maps a PackageInstaller status int to a fixed English string through one switch, and returns
 * text that carries the raw number for anything not listed.
 */
package com.prinetix.pminstaller.helper;

import android.content.pm.PackageInstaller;

/**
 * Messages for the PackageInstaller.STATUS_* codes that InstallReceiver passes on.
 */
public abstract class ApkInstallCodes {

    /**
     * These codes overlap with the ones ApkInstallCodesCompat reads: 1 here is STATUS_FAILURE, but
     * there it means success. A code must therefore go to the table that matches its source.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: return "User action is pending";
            case PackageInstaller.STATUS_SUCCESS: return "Success";
            case PackageInstaller.STATUS_FAILURE: return "Install failed";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "Install was blocked";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "Install was aborted";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "Package is invalid";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "Package conflicts with an installed package";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "Not enough storage";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "Package is incompatible with this device";
            case PackageInstaller.STATUS_FAILURE_TIMEOUT: return "Install timed out";
            // Example: 42 gives "Unknown error code: 42".
            default: return "Unknown error code: " + code;
        }
    }
}
