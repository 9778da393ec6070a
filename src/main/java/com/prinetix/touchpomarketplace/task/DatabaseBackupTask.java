package com.prinetix.touchpomarketplace.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.activeandroid.ActiveAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;

import timber.log.Timber;

/**
 * Copies the app's database file to the root of shared storage as "&lt;package name&gt;.db". The
 * result is whether the copy exists with the source's length; the caller's onPostExecute shows it
 * and dismisses the dialog.
 */
public class DatabaseBackupTask extends AsyncTask<Void, Void, Boolean> {
    private final Context mContext;
    protected final WeakReference<ProgressDialog> mWeakProgressDialog;

    public DatabaseBackupTask(Context context, ProgressDialog progressDialog) {
        mContext = context.getApplicationContext();
        mWeakProgressDialog = new WeakReference<>(progressDialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File source = mContext.getDatabasePath(ActiveAndroid.DATABASE_NAME);
        File target = new File(Environment.getExternalStorageDirectory(),
                mContext.getPackageName() + ".db");
        // The transaction keeps other writers out while the file is copied. Nothing is changed,
        // so it ends without being marked successful.
        ActiveAndroid.beginTransaction();
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(target).getChannel()) {
            long size = in.size();
            for (long position = 0; position < size; ) {
                position += in.transferTo(position, size - position, out);
            }
        } catch (IOException e) {
            Timber.e(e, "Database backup to %s failed", target);
            return false;
        } finally {
            ActiveAndroid.endTransaction();
        }
        Timber.i("Database backed up to %s", target);
        return target.exists() && target.length() == source.length();
    }
}
