package com.prinetix.touchpomarketplace.helper;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.prinetix.touchpomarketplace.SingletonsKt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public abstract class RootHelper {

    private static final long ROOT_CHECK_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);

    /**
     * True when the app holds the platform's install permission (a system or privileged app), so
     * PackageManagerInstallApkTask can install without asking.
     */
    public static boolean hasInstallPermission() {
        return ContextCompat.checkSelfPermission(SingletonsKt.getAppContext(),
                Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs "su -c id" and waits for it (at most ROOT_CHECK_TIMEOUT_MS). True when it exits with 0
     * and reports uid 0. False when su is missing, denies, fails or times out. Blocks: call it off
     * the main thread.
     */
    public static boolean isRootedBlocking() {
        Process process = null;
        try {
            process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
            long deadline = System.currentTimeMillis() + ROOT_CHECK_TIMEOUT_MS;
            int exitValue;
            while (true) {
                try {
                    exitValue = process.exitValue();
                    break;
                } catch (IllegalThreadStateException e) {
                    if (System.currentTimeMillis() > deadline) {
                        Timber.i("Root check timed out.");
                        return false;
                    }
                    Thread.sleep(50);
                }
            }
            // The output of id is one short line, so it fits the pipe while the process runs.
            boolean uid0 = false;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                uid0 |= line.matches("uid=0\\b.*");
            }
            Timber.i("Root check exited with %d, uid 0: %b", exitValue, uid0);
            return exitValue == 0 && uid0;
        } catch (Exception e) {
            Timber.i("Root check failed: %s", e.toString());
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * The answer of the last root check, as CheckRootTask and the boot/update receivers stored it.
     */
    public static boolean isRootedPref() {
        return PreferencesHelper.isRootAccessAvailable();
    }

    public static boolean isSilentInstallAvailable() {
        return hasInstallPermission() || isRootedPref();
    }
}
