/*
 * Installs the APK at a given path on a background thread. It first checks that the path is set
 * and the file exists, opens execute on the parent directory and read on the file to all users,
 * and needs a live context. On API 24 and later it streams the file into a PackageInstaller
 * session, and the commit result goes by broadcast to InstallReceiver with the observer attached.
 * Earlier versions hand off to PreNCompat. Each failing check and any caught exception is sent to
 * the observer as a compat failure with a negative RESULT code, which is also returned; 0 only
 * means the install was handed on.
 */
package com.prinetix.pminstaller;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.prinetix.pminstaller.compat.PreNCompat;
import com.prinetix.pminstaller.obj.PackageInstallResult;
import com.prinetix.pminstaller.observer.PackageInstalledObserver;
import com.prinetix.pminstaller.receiver.InstallReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class PackageManagerInstallApkTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = PackageManagerInstallApkTask.class.getSimpleName();

    private final String mApkPath;

    /**
     * Failure codes are negative so they never clash with the 0 that doInBackground returns after
     * handing the install on.
     */
    public static final int RESULT_PATH_NULL = -991;
    public static final int RESULT_FILE_DOES_NOT_EXIST = -992;
    public static final int RESULT_PARENT_DIR_NOT_EXECUTABLE = -993;
    public static final int RESULT_FILE_NOT_READABLE = -996;
    public static final int RESULT_EXCEPTION_CAUGHT = -994;
    public static final int RESULT_EMPTY_CONTEXT = -995;
    public static final int RESULT_INSTALL_TIMEOUT = -990;

    /**
     * Held weakly so a queued task does not keep the context alive; if it has been collected by
     * the time the checks pass, the task reports RESULT_EMPTY_CONTEXT.
     */
    private final WeakReference<Context> mWeakContext;

    /**
     * On each failure path here the task calls packageInstalled itself; on the install path the
     * observer is only passed on, to the receiver intent or to PreNCompat.
     */
    private final PackageInstalledObserver mObserver;

    public PackageManagerInstallApkTask(Context context, String apkPath, PackageInstalledObserver observer) {
        mWeakContext = new WeakReference<>(context);

        mApkPath = apkPath;
        mObserver = observer;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (mApkPath == null) {
                Log.e(TAG, "Cannot install anything when apkPath == null.");

                mObserver.packageInstalled(PackageInstallResult.createCompatFailure(RESULT_PATH_NULL));
                return RESULT_PATH_NULL;
            }

            // The parent is everything before the last '/', so "/data/x/app.apk" gives "/data/x";
            // a path with no '/' makes substring throw, which the outer catch turns into
            // RESULT_EXCEPTION_CAUGHT.
            String parentPath = mApkPath.substring(0, mApkPath.lastIndexOf('/'));
            File parentDirectory = new File(parentPath);
            File apkFile = new File(mApkPath);

            if (!apkFile.exists()) {
                Log.e(TAG, "File " + mApkPath + " doesn't exist prior to the installation.");

                mObserver.packageInstalled(PackageInstallResult.createCompatFailure(RESULT_FILE_DOES_NOT_EXIST));
                return RESULT_FILE_DOES_NOT_EXIST;
            }

            // The second argument false applies the change to all users rather than only the
            // owner; this step runs only after the existence check has passed.
            boolean parentExecutableSuccess = parentDirectory.setExecutable(true, false);
            if (!parentExecutableSuccess) {
                Log.e(TAG, "Cannot make parent directory executable.");

                mObserver.packageInstalled(PackageInstallResult.createCompatFailure(RESULT_PARENT_DIR_NOT_EXECUTABLE));
                return RESULT_PARENT_DIR_NOT_EXECUTABLE;
            }

            boolean readableSuccess = apkFile.setReadable(true, false);
            if (!readableSuccess) {
                Log.e(TAG, "Cannot make apk file readable.");

                mObserver.packageInstalled(PackageInstallResult.createCompatFailure(RESULT_FILE_NOT_READABLE));
                return RESULT_FILE_NOT_READABLE;
            }

            Context context = mWeakContext.get();
            if (context == null) {
                mObserver.packageInstalled(PackageInstallResult.createCompatFailure(RESULT_EMPTY_CONTEXT));
                return RESULT_EMPTY_CONTEXT;
            }

            PackageManager packageManager = context.getPackageManager();

            // Not having this permission does not stop the install; it only decides whether the
            // session is asked to grant runtime permissions.
            boolean canGrantRuntimePermissions = ContextCompat.checkSelfPermission(context, "android.permission.INSTALL_GRANT_RUNTIME_PERMISSIONS") == PackageManager.PERMISSION_GRANTED;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PackageInstaller packageInstaller = packageManager.getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

                if (canGrantRuntimePermissions) {
                    try {
                        // Invoke setGrantedRuntimePermissions(null)
                        Method method = params.getClass().getMethod("setGrantedRuntimePermissions", Array.newInstance(String.class, 0).getClass());
                        method.invoke(params, (Object) null);
                    } catch (Exception e) {
                        Log.w(TAG, "Cannot invoke setGrantedRuntimePermissions.", e);
                        mObserver.addNonFatalProblem(e);
                    }
                } else {
                    mObserver.addNonFatalProblem(new IllegalStateException("App does not have INSTALL_GRANT_RUNTIME_PERMISSIONS permission."));
                }

                // The session id from here is reused below as the PendingIntent request code.
                int sessionId = packageInstaller.createSession(params);

                PackageInstaller.Session session = packageInstaller.openSession(sessionId);

                try (InputStream in = new BufferedInputStream(new FileInputStream(apkFile));
                     OutputStream out = session.openWrite("installSession", 0, 0)) {
                    // Copies in chunks; c is the count actually read, so the final partial chunk
                    // is written without stale bytes.
                    byte[] buffer = new byte[65534];
                    int c;
                    while ((c = in.read(buffer)) != -1) {
                        out.write(buffer, 0, c);
                    }
                    // Flushes the written bytes to storage before the streams are closed and the
                    // session committed.
                    session.fsync(out);
                } catch (IOException e) {
                    // A failed copy leaves no half-written session behind.
                    session.abandon();
                    // The rethrown IOException reaches the outer catch, which reports
                    // RESULT_EXCEPTION_CAUGHT to the observer.
                    throw e;
                }

                Intent intent = InstallReceiver.Companion.createIntent(context, mObserver);

                // FLAG_MUTABLE lets the installer add status extras to the broadcast. The session
                // id as request code keeps one PendingIntent per install, so FLAG_UPDATE_CURRENT
                // never hands this observer's id to an earlier install.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

                PendingIntent sender = PendingIntent.getBroadcast(context, sessionId, intent, flags);

                // commit only starts the install; its outcome arrives later through the broadcast,
                // after this method has returned 0.
                session.commit(sender.getIntentSender());
                session.close();
            } else {
                // The same file, permission flag and observer are passed on, so reporting on this
                // path happens inside PreNCompat.
                PreNCompat.INSTANCE.installApk(context, packageManager, apkFile, canGrantRuntimePermissions, mObserver);
            }

            return 0;

        } catch (Exception e) {
            // Also catches failures from createSession, openSession, commit and the PreNCompat
            // call, so any exception yields exactly one failure report.
            Log.e(TAG, "Error while installing using PMInstallTask.", e);
            mObserver.packageInstalled(PackageInstallResult.createCompatFailure(RESULT_EXCEPTION_CAUGHT));
            return RESULT_EXCEPTION_CAUGHT;
        }
    }
}
