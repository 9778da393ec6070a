/*
 * Gets an APK to the system installer or the Play Store and tracks a set of force-install package
 * names. That set sits in a LiveData, and sIsAnyForceInstallAppInstalled is derived from it by
 * checking whether any listed package is installed; re-posting the same set runs the check again.
 * Because postValue is dispatched later on the main thread, the last posted set is also kept in a
 * field so invalidation can re-post it before dispatch.
 */
package com.prinetix.touchpomarketplace.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.bugsnag.android.Bugsnag;
import com.prinetix.touchpomarketplace.R;
import com.prinetix.touchpomarketplace.activity.ProxyActivity;

import java.io.File;
import java.util.Collection;

import timber.log.Timber;

import static com.prinetix.touchpomarketplace.SingletonsKt.getAppContext;

@SuppressWarnings("SameParameterValue")
public class InstallHelper {

    private static final String PACKAGE_NAME_INSTALL = "com.prinetix.touchpoinstall";

    private static final String PACKAGE_NAME_PLAY_STORE = "com.android.vending";

    /**
     * Held while writing the field and posting, so sPostedForceInstallApps and the posted value
     * change together.
     */
    private static final Object FORCE_INSTALL_LOCK = new Object();

    /**
     * Starts as null, meaning no force-install set is known, which makes isForceInstallApp false
     * for any package.
     */
    private static final MutableLiveData<Collection<String>> sForceInstallAppsLive = new MutableLiveData<>(null);

    /**
     * The value posted last, which invalidation posts again even before it is dispatched.
     */
    private static Collection<String> sPostedForceInstallApps;

    /**
     * The mapping runs on the main thread when a value is dispatched, and only while the result
     * has active observers; e.g. set {a, b} with only b installed gives true, and a null or empty
     * set gives false.
     */
    public static final LiveData<Boolean> sIsAnyForceInstallAppInstalled =
            Transformations.map(sForceInstallAppsLive, forceInstallApps -> {
                if (forceInstallApps == null) {
                    return false;
                }
                for (String packageName : forceInstallApps) {
                    if (AppInfoHelper.isAppInstalled(packageName)) {
                        return true;
                    }
                }
                return false;
            });

    public static boolean isInstallerInstalled() {
        return AppInfoHelper.isAppInstalled(PACKAGE_NAME_INSTALL);
    }

    public static boolean isPlayStoreInstalled() {
        return AppInfoHelper.isAppInstalled(PACKAGE_NAME_PLAY_STORE);
    }

    public static void setForceInstallApps(@Nullable Collection<String> packageNames) {
        synchronized (FORCE_INSTALL_LOCK) {
            sPostedForceInstallApps = packageNames;
            // postValue may merge rapid posts so only the latest is delivered, and getValue
            // returns the old set until then.
            sForceInstallAppsLive.postValue(packageNames);
        }
    }

    /**
     * Re-posts the last posted force-install applications so that
     * {@link #sIsAnyForceInstallAppInstalled} is evaluated again.
     */
    public static void invalidateForceAppsInstalled() {
        // Java locks are reentrant, so the nested synchronized in setForceInstallApps does not
        // deadlock; reading and re-posting under one hold keeps a concurrent setter from slipping
        // in between.
        synchronized (FORCE_INSTALL_LOCK) {
            setForceInstallApps(sPostedForceInstallApps);
        }
    }

    /**
     * @param packageName Android package ID of the app
     * @return <code>true</code> if the app is one of the force-install applications
     */
    public static boolean isForceInstallApp(@NonNull String packageName) {
        // Reads the LiveData's current value, so right after setForceInstallApps the previous set
        // may still be seen.
        final Collection<String> forceInstallApps = getForceInstallApps();
        if (forceInstallApps == null) {
            return false;
        }
        for (String forceInstallApp : forceInstallApps) {
            if (packageName.equals(forceInstallApp)) {
                return true;
            }
        }
        return false;
    }

    public static Collection<String> getForceInstallApps() {
        return sForceInstallAppsLive.getValue();
    }

    public static void showExternalInstallCompleteToast(int resultCode) {
        // Any result other than RESULT_OK, including a cancel, shows the not-installed message.
        final int descRes = resultCode == Activity.RESULT_OK ?
                R.string.external_install_installed :
                R.string.external_install_not_installed;
        ContextHelper.showToast(descRes, Toast.LENGTH_SHORT);
    }

    public static void vndInstall(AppCompatActivity activity, String apkPath) {
        final Intent intent = getVndInstallIntent(apkPath);
        if (intent == null) {
            return;
        }
        // Callers must handle request code ProxyActivity.REQUEST_UPDATE_ACTIVITY in
        // onActivityResult. Nothing starts when the intent cannot be built.
        activity.startActivityForResult(intent, ProxyActivity.REQUEST_UPDATE_ACTIVITY);
    }

    public static void tryInstallFromPlayStore(final Activity activity, final String packageName) {
        try {
            final Intent playStoreInstallIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format("market://details?id=%s", packageName)));
            activity.startActivity(playStoreInstallIntent);
        } catch (ActivityNotFoundException e) {
            try {
                final Intent playStoreInstallIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                activity.startActivity(playStoreInstallIntent);
            } catch (ActivityNotFoundException ex) {
                Timber.i(ex);
            }
        }
    }

    private static Intent getVndInstallIntent(String apkPath) {
        // A path without '/' has no directory part, so it is reported to Bugsnag with the path as
        // breadcrumb and null is returned.
        final int cutPoint = apkPath.lastIndexOf('/');
        //noinspection ConstantConditions
        if (cutPoint < 0 || cutPoint > apkPath.length() - 1) {
            Bugsnag.leaveBreadcrumb(apkPath);
            Bugsnag.notify(new StringIndexOutOfBoundsException());
            return null;
        }
        final String dirPath = apkPath.substring(0, cutPoint);
        File dir = new File(dirPath);
        File apkFile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        Uri contentUri;
        // Below Android N the installer reads a file URI directly, so the parent folder is made
        // traversable and the APK readable for all; failures are only logged and the intent is
        // still built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //make the parent directory executable
            if (!dir.setExecutable(true, false)) {
                Timber.e("Cannot make parent directory executable.");
            }

            if (!apkFile.exists()) {
                Timber.e("APK file doesn't exist.");
            }
            //make apk file readable
            if (!apkFile.setReadable(true, false)) {
                Timber.e("Cannot make apk file readable.");
            }

            contentUri = Uri.fromFile(apkFile);
        } else {
            final Context context = getAppContext();
            // From N on, handing file URIs to other apps throws, so a content URI is made with
            // authority "<package>.provider", which must match the provider declared for this app.
            contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
        }
        // The APK MIME type selects the package installer, EXTRA_RETURN_RESULT asks it to report a
        // result code to the caller, and the read grant lets it open the content URI.
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
