/*
 * Turns a compat install result into readable text with a single switch. The task's own RESULT_*
 * values come first, then the platform's legacy return codes, then a fallback that embeds the raw
 * number. Java rejects duplicate case labels, so no int can map to two texts, and every path
 * returns a non-null string.
 */
package com.prinetix.pminstaller.helper;

import com.prinetix.pminstaller.PackageManagerInstallApkTask;

/**
 * Messages for compat results: PackageManagerInstallApkTask's RESULT_* codes and the platform's
 * legacy install codes (INSTALL_SUCCEEDED, INSTALL_FAILED_*, INSTALL_PARSE_FAILED_*) that
 * PreNCompat reports.
 */
public abstract class ApkInstallCodesCompat {

    /**
     * The RESULT_* constants are case labels, so each must be a compile-time constant different
     * from every other label here. Giving one of them the value -3, for example, would stop this
     * class from compiling.
     */
    public static String getErrorMessage(int code) {
        switch (code) {
            case PackageManagerInstallApkTask.RESULT_PATH_NULL: return "APK path is null";
            case PackageManagerInstallApkTask.RESULT_FILE_DOES_NOT_EXIST: return "APK file does not exist";
            case PackageManagerInstallApkTask.RESULT_PARENT_DIR_NOT_EXECUTABLE: return "APK directory cannot be made accessible";
            case PackageManagerInstallApkTask.RESULT_FILE_NOT_READABLE: return "APK file cannot be made readable";
            case PackageManagerInstallApkTask.RESULT_EXCEPTION_CAUGHT: return "Exception while installing";
            case PackageManagerInstallApkTask.RESULT_EMPTY_CONTEXT: return "Context is gone";
            case PackageManagerInstallApkTask.RESULT_INSTALL_TIMEOUT: return "Install timed out";
            // 1 is the only success value. PreNCompat wraps this code as a successful result and
            // every other code as a failure.
            case 1: return "Success";
            // -1 through -26 are INSTALL_FAILED_* codes, and -100 downward are
            // INSTALL_PARSE_FAILED_* codes.
            case -1: return "Package is already installed";
            case -2: return "Package file is invalid";
            case -3: return "Package URI is invalid";
            case -4: return "Not enough storage";
            case -5: return "A package of this name is already installed";
            case -6: return "Requested shared user does not exist";
            case -7: return "Signatures do not match the installed package";
            case -8: return "Shared user signatures do not match";
            case -9: return "Required shared library is missing";
            case -10: return "Existing package could not be deleted";
            case -11: return "Dex optimization failed";
            case -12: return "Device SDK is older than the package needs";
            case -13: return "A content provider of the same authority is installed";
            case -14: return "Device SDK is newer than the package allows";
            case -15: return "Package is test-only";
            case -16: return "Native code is incompatible with the device CPU";
            case -17: return "Required feature is missing";
            case -18: return "Secure container error";
            case -19: return "Install location is invalid";
            case -20: return "Install media is unavailable";
            case -21: return "Verification timed out";
            case -22: return "Verification failed";
            case -23: return "Package changed from what was expected";
            case -24: return "Package uid changed";
            case -25: return "Version downgrade";
            case -26: return "Permission model downgrade";
            case -100: return "File is not an APK";
            case -101: return "Manifest could not be read";
            case -102: return "Unexpected exception while parsing";
            case -103: return "Package has no certificates";
            case -104: return "Package certificates are inconsistent";
            case -105: return "Certificate encoding error";
            case -106: return "Package name is bad or missing";
            case -107: return "Shared user id is bad";
            case -108: return "Manifest is malformed";
            case -109: return "Manifest is empty";
            case -110: return "Package manager internal error";
            case -111: return "User is restricted from installing apps";
            case -112: return "Permission is already defined by another package";
            case -113: return "No native code matches the device ABIs";
            // Values with no case, such as -27, fall through to the default.
            case -115: return "Install was aborted";
            // Example: -200 gives "Unknown error code: -200".
            default: return "Unknown error code: " + code;
        }
    }
}
