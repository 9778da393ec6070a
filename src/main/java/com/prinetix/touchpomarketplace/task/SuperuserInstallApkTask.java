package com.prinetix.touchpomarketplace.task;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import timber.log.Timber;

/**
 * Installs an APK as root with "su -c pm install -r <path>". The listener hears the command's exit
 * status as a string ("0" = success) on the main thread, or null when the command could not run.
 */
public class SuperuserInstallApkTask extends AsyncTask<Void, Void, String> {

    public interface Listener {
        void onResult(String result);
    }

    private final String mApkPath;
    private final Listener mListener;

    public SuperuserInstallApkTask(String apkPath, Listener listener) {
        mApkPath = apkPath;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // The path is single-quoted for the shell that su starts.
            Process process = new ProcessBuilder("su", "-c",
                    "pm install -r '" + mApkPath.replace("'", "'\\''") + "'")
                    .redirectErrorStream(true).start();
            // Read to the end so the process never blocks on a full pipe.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                Timber.i("pm install %s: %s", mApkPath, line);
            }
            return String.valueOf(process.waitFor());
        } catch (Exception e) {
            Timber.e(e, "Root install of %s failed.", mApkPath);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        mListener.onResult(result);
    }
}
