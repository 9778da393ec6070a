/*
 * Entry activity for install requests from other apps or intents, handing results back to the
 * caller through setResult. onCreate first routes to the terms or permission screen if setup is
 * incomplete, schedules update checks, then dispatches the launch intent by action: a single
 * package from a URI, a batch of packages installed on a background thread, cancelling downloads,
 * or installing a file path. For install actions it binds InstallService to snapshot the item
 * being installed. When the update screen returns, it compares the installed package with that
 * snapshot and reports success or failure back to InstallService. The snapshot fields are kept
 * across recreation in the saved state.
 */
package com.prinetix.touchpomarketplace.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugsnag.android.Bugsnag;
import com.prinetix.touchpomarketplace.MarketApplication;
import com.prinetix.touchpomarketplace.activity.result.SetupResultCode;
import com.prinetix.touchpomarketplace.api.MarketListParser;
import com.prinetix.touchpomarketplace.helper.AppInfoHelper;
import com.prinetix.touchpomarketplace.helper.DecisionMaker;
import com.prinetix.touchpomarketplace.helper.InstallHelper;
import com.prinetix.touchpomarketplace.helper.PermissionsHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.model.MarketItem;
import com.prinetix.touchpomarketplace.model.MarketResponse;
import com.prinetix.touchpomarketplace.service.DownloadService;
import com.prinetix.touchpomarketplace.service.InstallService;
import com.prinetix.touchpomarketplace.service.UpdaterService;

import java.util.Collections;

import timber.log.Timber;

public class ProxyActivity extends AppCompatActivity {

    // Request codes
    public static final int REQUEST_UPDATE_ACTIVITY = 5000;
    /**
     * Result of the terms screen; onActivityResult handles it the same way as the permissions
     * code.
     */
    public static final int REQUEST_CODE_TOS_AGREEMENT = 5001;
    /**
     * Used for both setup screens started from startSetupActivity.
     */
    public static final int REQUEST_CODE_REQUEST_PERMISSIONS = 5002;

    // Extras
    public static final String EXTRA_FORCED = "forced";
    /**
     * String array of package names, matched by index to the boolean array under EXTRA_FORCED.
     */
    public static final String EXTRA_PACKAGE_NAMES = "packageNames";

    // Actions
    public static final String ACTION_EXTERNAL_INSTALL = "com.prinetix.touchpomarketplace.action.EXTERNAL_INSTALL";
    public static final String ACTION_EXTERNAL_INSTALL_CANCEL = "com.prinetix.touchpomarketplace.action.EXTERNAL_INSTALL_CANCEL";

    // Bundle arguments
    private static final String ARG_INSTALL_ITEM_ID = "install_item_id";
    /**
     * Bundle keys for the snapshot of the item being installed.
     */
    private static final String ARG_INSTALL_ITEM_VERSION = "install_item_version";
    private static final String ARG_INSTALL_ITEM_FLAGS = "install_item_flags";

    // Install service
    private InstallService mInstallService;
    /**
     * True from the moment bindService succeeds, not only after the connection arrives.
     */
    private boolean mInstallServiceBound = false;

    /**
     * When connected, stores the service and takes a snapshot of its current installing item.
     */
    private final ServiceConnection mInstallServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            InstallService.Binder binder = (InstallService.Binder) service;
            mInstallService = binder.getService();
            mInstallServiceBound = true;

            // Needs mInstallService set just above, since saveCurrentItem reads from it.
            saveCurrentItem();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mInstallService = null;
            mInstallServiceBound = false;
        }
    };

    // Current information about install
    private String mCurrentItemId;
    /**
     * -1 marks an unknown version or flags; the update result is checked only when none of the
     * three fields is unset.
     */
    private int mCurrentItemVersionCode = -1;
    private int mCurrentItemFlags = -1;

    /**
     * Any intent it receives goes through handleIntent, so install_complete or install_failed
     * broadcasts finish this activity.
     */
    private final BroadcastReceiver mInstallInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves the activity open; the setup result comes back through onActivityResult and is
        // passed on to the caller.
        if (PreferencesHelper.getRequireTosAgreement()) {
            startSetupActivity(TosAgreementActivity.class);
            return;
        }

        if (PermissionsHelper.showPermissionsRequestActivity()) {
            startSetupActivity(RequestPermissionActivity.class);
            return;
        }

        // Schedules the periodic update check using the refresh rate in minutes from preferences.
        UpdaterService.scheduleCheck(PreferencesHelper.getRefreshRateMinutes());

        final Intent intent = getIntent();

        // Started without an intent.
        if (intent == null) {
            finishWithResult(Activity.RESULT_CANCELED);
            return;
        }

        // Only a fresh start acts on the intent; after recreation just the snapshot is restored,
        // so the install is not started twice.
        if (savedInstanceState == null) {
            final String action = intent.getAction();
            if (action == null) {
                finishWithResult(Activity.RESULT_CANCELED);
                return;
            }

            // Records the action as a Bugsnag breadcrumb for error reports.
            Bugsnag.leaveBreadcrumb(action);

            switch (action) {
                case Intent.ACTION_VIEW:
                case ACTION_EXTERNAL_INSTALL:
                case "install_path":
                    // Only these three actions bind the install service; cancelling and completion
                    // messages do not need it.
                    final Intent bindIntent = new Intent(this, InstallService.class);
                    // Bound from here on, so onDestroy unbinds even before the connection arrives.
                    mInstallServiceBound = bindService(bindIntent, mInstallServiceConnection, Context.BIND_AUTO_CREATE);
                    break;
            }

            // Handled right away, without waiting for the service connection.
            handleIntent(intent);
        } else {
            mCurrentItemId = savedInstanceState.getString(ARG_INSTALL_ITEM_ID);
            // getInt returns 0 if the key is missing, but onSaveInstanceState always writes all
            // three keys.
            mCurrentItemVersionCode = savedInstanceState.getInt(ARG_INSTALL_ITEM_VERSION);
            mCurrentItemFlags = savedInstanceState.getInt(ARG_INSTALL_ITEM_FLAGS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the snapshot so an update result that arrives after recreation can still be
        // checked.
        super.onSaveInstanceState(outState);

        outState.putString(ARG_INSTALL_ITEM_ID, mCurrentItemId);
        outState.putInt(ARG_INSTALL_ITEM_VERSION, mCurrentItemVersionCode);
        outState.putInt(ARG_INSTALL_ITEM_FLAGS, mCurrentItemFlags);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mInstallServiceBound) {
            // Unbinding also covers a bind whose connection never arrived.
            unbindService(mInstallServiceConnection);

            mInstallServiceBound = false;
            mInstallService = null;
        }

        if (mInstallInfoReceiver != null) {
            // Unregisters the receiver from the local broadcast manager.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mInstallInfoReceiver);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_UPDATE_ACTIVITY:
                // Needs a complete snapshot from the service connection or the saved state.
                if (mCurrentItemId != null && mCurrentItemVersionCode != -1 && mCurrentItemFlags != -1) {
                    final PackageInfo installedPackage = AppInfoHelper.getInstalledPackage(mCurrentItemId);

                    // Succeeds when the package is installed and either FLAG_EXTERNAL_INSTALL is set or the version matches.
                    int installResult = Activity.RESULT_OK;
                    // Example: with no external flag, version 13 expected and 12 installed, the
                    // result is canceled; with the flag set, any installed version counts as
                    // success.
                    if (installedPackage == null || (((mCurrentItemFlags & MarketItem.Flag.FLAG_EXTERNAL_INSTALL) != MarketItem.Flag.FLAG_EXTERNAL_INSTALL)
                            && installedPackage.versionCode != mCurrentItemVersionCode)) {
                        installResult = Activity.RESULT_CANCELED;
                    }

                    // Cleared so a repeated result for this code goes to the error branch.
                    mCurrentItemId = null;
                    mCurrentItemVersionCode = -1;
                    mCurrentItemFlags = -1;

                    // Tells the install service how the install ended before this activity closes.
                    InstallService.startWithInstallComplete(this, installResult);

                    finish();
                } else {
                    // Reports the incomplete snapshot to Bugsnag; the activity stays open in this
                    // branch.
                    Bugsnag.notify(new IllegalStateException(
                            "mCurrentItemId=" + mCurrentItemId + ", " +
                                    "mCurrentItemVersionCode=" + mCurrentItemVersionCode + ", " +
                                    "mCurrentItemFlags=" + mCurrentItemFlags
                    ));
                }
                break;
            case REQUEST_CODE_TOS_AGREEMENT:
            case REQUEST_CODE_REQUEST_PERMISSIONS:
                // RESULT_OK from the setup activity is passed on as RESULT_RETRY_APP_PREPARED.
                finishWithResult(resultCode == RESULT_OK ? SetupResultCode.RESULT_RETRY_APP_PREPARED : resultCode);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void startSetupActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // Passes open_main_activity as false to the setup screen.
        intent.putExtra("open_main_activity", false);

        startActivityForResult(intent, REQUEST_CODE_REQUEST_PERMISSIONS);
    }

    private void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            finishWithResult(Activity.RESULT_CANCELED);
            return;
        }

        // Actions not listed here fall through without finishing the activity.
        switch (action) {
            case Intent.ACTION_VIEW:
                handleSinglePackageInstallationIntent(intent);
                break;
            case "install_complete":
            case "install_failed":
                // Closes the activity without setting a result.
                finish();
                break;
            case ACTION_EXTERNAL_INSTALL:
                handleExternalInstallIntent(intent);
                break;
            case ACTION_EXTERNAL_INSTALL_CANCEL:
                Timber.i("Cancel external installation");
                final String[] packageNames = intent.getStringArrayExtra(EXTRA_PACKAGE_NAMES);
                // Cancels the download of each named package; a missing or empty array returns
                // RESULT_CANCELED.
                if (packageNames != null && packageNames.length != 0) {
                    for (String packageName : packageNames) {
                        DownloadService.cancelDownload(this, packageName);
                    }

                    finishWithResult(Activity.RESULT_OK);
                } else {
                    finishWithResult(Activity.RESULT_CANCELED);
                }
                break;
            case "install_path":
                // Needs both a package name and a path; if either is missing or empty, this is
                // reported to Bugsnag and the request is canceled.
                final String packageName = intent.getStringExtra("extra_package_name");
                final String path = intent.getStringExtra("extra_path");

                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(packageName)) {
                    Bugsnag.notify(new IllegalArgumentException(
                            String.format("INSTALL_PATH(path=%s, packageName=%s)", path, packageName)));

                    finishWithResult(Activity.RESULT_CANCELED);
                    return;
                }

                // The activity stays open here; it finishes later when an install_complete or
                // install_failed intent arrives.
                InstallHelper.vndInstall(this, path);
                break;
        }
    }

    private void saveCurrentItem() {
        // Only called from onServiceConnected, so mInstallService is set here.
        final MarketItem currentInstallingItem = mInstallService.getCurrentInstallingItem();
        if (currentInstallingItem != null) {
            mCurrentItemId = currentInstallingItem.id;
            mCurrentItemVersionCode = currentInstallingItem.versionCode;
            mCurrentItemFlags = currentInstallingItem.getFlags();
        } else {
            // With no current item the snapshot stays unset, and the later update result takes the
            // error branch.
            Bugsnag.notify(new NullPointerException("currentInstallingItem == null."));
        }
    }

    private void handleExternalInstallIntent(final Intent intent) {
        final String[] packageNames = intent.getStringArrayExtra(EXTRA_PACKAGE_NAMES);
        final boolean[] forceds = intent.getBooleanArrayExtra(EXTRA_FORCED);

        // The arrays must both exist and have the same length, e.g. three names with two flags
        // returns RESULT_CANCELED.
        if (packageNames == null || forceds == null || packageNames.length != forceds.length) {
            finishWithResult(Activity.RESULT_CANCELED);
            return;
        }

        startInstallationInBackground(packageNames, forceds);
        // RESULT_OK is returned at once, before the background installs have started or finished.
        finishWithResult(Activity.RESULT_OK);
    }

    private void startInstallationInBackground(final String[] packageNames, final boolean[] forceds) {
        // The market list is fetched once for the whole batch; if that fails, marketResponse stays
        // null and every package gets the default APK URI.
        new Thread(() -> {
            MarketResponse marketResponse = null;
            try {
                marketResponse = MarketListParser.getMarketResponse(MarketApplication.Companion.getInstance(),
                        Collections.emptyMap());
            } catch (Exception e) {
                Bugsnag.notify(e);
            }

            for (int i = 0; i < packageNames.length; i++) {
                final String packageName = packageNames[i];
                // Empty names are skipped; the shared index i keeps each name paired with its
                // forced flag.
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }

                final MarketItem item = marketResponse == null ? null : marketResponse.findItem(packageName);
                createMarketItemForExternalInstall(packageName, item == null ? null : item.apkUri, forceds[i]);
                // The item is saved before installApk is called for the same package name.
                DecisionMaker.installApk(packageNames[i]);
            }
        }).start();
    }

    private void handleSinglePackageInstallationIntent(Intent intent) {
        final Uri data = intent.getData();
        if (data == null) {
            Bugsnag.notify(new NullPointerException("Data for external install was null! Calling package: " + getCallingPackage()));

            InstallHelper.showExternalInstallCompleteToast(Activity.RESULT_CANCELED);
            finishWithResult(Activity.RESULT_CANCELED);
            return;
        }

        // Reads the package and apk-uri query parameters; both must be non-empty or the request is
        // canceled with a toast.
        final String packageName = data.getQueryParameter("package");
        final String apkUrl = data.getQueryParameter("apk-uri");

        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(apkUrl)) {
            Timber.e("Package name (%s) or apk URL (%s) not specified!", packageName, apkUrl);

            InstallHelper.showExternalInstallCompleteToast(Activity.RESULT_CANCELED);
            finishWithResult(Activity.RESULT_CANCELED);
            return;
        }

        // Items from a URI are never forced and always get the legacy flag.
        createMarketItemForExternalInstall(packageName, apkUrl, false, true);
        DecisionMaker.installApk(packageName);

        finishWithResult(Activity.RESULT_OK);
    }

    private void createMarketItemForExternalInstall(final String packageName, String apkUri, final boolean forced) {
        if (apkUri == null) {
            // With no URI from the market list, the default is built by appending the package name
            // to a fixed base URI.
            apkUri = "https://market.example/apk/" + packageName;
        }

        createMarketItemForExternalInstall(packageName, apkUri, forced, false);
    }

    /**
     * Builds an item keyed by package name with FLAG_EXTERNAL_INSTALL, and also
     * FLAG_EXTERNAL_INSTALL_LEGACY when legacy is true; the forced value is stored as retry, and
     * save persists the item.
     */
    private void createMarketItemForExternalInstall(final String packageName, String apkUri, final boolean forced, boolean legacy) {
        final MarketItem marketItem = new MarketItem();
        marketItem.id = packageName;
        marketItem.apkUri = apkUri;
        marketItem.retry = forced;
        marketItem.addFlags(MarketItem.Flag.FLAG_EXTERNAL_INSTALL);

        if (legacy) {
            marketItem.addFlags(MarketItem.Flag.FLAG_EXTERNAL_INSTALL_LEGACY);
        }

        marketItem.save();
    }

    private void finishWithResult(int resultCode) {
        // The result is set before finish so the caller receives it.
        setResult(resultCode);
        finish();
    }
}
