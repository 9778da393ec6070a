/*
 * Turns marketplace events into a next step: updates become a download request or an update
 * dialog, install requests become an install or a download, and failed downloads and APK removals
 * are handed to the download service. Most methods take the application context from getAppContext
 * and start a foreground service with an action string plus extras, so the work itself happens in
 * those services. Before an update download, ids marked as ignored in preferences are filtered out
 * and the remaining items are packed into an id array.
 */
package com.prinetix.touchpomarketplace.helper;

import android.content.Intent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugsnag.android.Bugsnag;
import com.prinetix.touchpomarketplace.MarketApplication;
import com.prinetix.touchpomarketplace.R;
import com.prinetix.touchpomarketplace.activity.NotificationActivity;
import com.prinetix.touchpomarketplace.model.MarketItem;
import com.prinetix.touchpomarketplace.service.DownloadService;
import com.prinetix.touchpomarketplace.service.InstallService;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

import static com.prinetix.touchpomarketplace.SingletonsKt.getAppContext;

/**
 * Make decisions which actions should be taken based on user's activity
 * (conveniently in one place)
 */

public class DecisionMaker {

    /**
     * When APKs are kept by the marketplace, a non-empty list is filtered and downloaded, and an
     * empty list does nothing; otherwise the update dialog is requested whatever the list holds.
     * If every app is ignored, the filtered list is empty and the download service is still
     * started, with a null id array.
     */
    public static void handleUpdates(List<MarketItem> updatableApps) {
        if (PreferencesHelper.isApkLocationMarketplace()) {
            if (updatableApps.size() > 0) {
                startDownload(getUpdatableAppsNotIgnored(updatableApps));
            }
        } else {
            displayUpdateDialog();
        }
    }

    /**
     * Returns the caller's own list when nothing is ignored and a new list otherwise; e.g. ignored
     * {"a.b"} with items a.b and c.d yields [c.d].
     */
    private static List<MarketItem> getUpdatableAppsNotIgnored(List<MarketItem> updatableApps) {
        final String[] ignoredAppsArray = PreferencesHelper.getIgnoredAppsArray();
        if (ignoredAppsArray == null || ignoredAppsArray.length == 0) {
            return updatableApps;
        } else {
            final List<MarketItem> updatableAppsAccepted = new ArrayList<>();
            for (final MarketItem updatableApp : updatableApps) {
                // Items without an id cannot be matched, so they are dropped, but only on this
                // path; with no ignore list they pass through.
                if (updatableApp == null || updatableApp.id == null) {
                    continue;
                }

                if (!isAppIgnored(updatableApp.id, ignoredAppsArray)) {
                    updatableAppsAccepted.add(updatableApp);
                }
            }
            return updatableAppsAccepted;
        }
    }

    /**
     * Null or blank entries are skipped and the rest are trimmed before an exact, case-sensitive
     * match, so " a.b " matches id "a.b".
     */
    private static boolean isAppIgnored(String appId, String[] ignoredAppsArray) {
        for (final String ignoredAppId : ignoredAppsArray) {
            if (ignoredAppId == null || StringsKt.isBlank(ignoredAppId)) {
                continue;
            }
            if (appId.contentEquals(StringsKt.trim(ignoredAppId))) {
                return true;
            }
        }
        return false;
    }

    public static void installApk(String packageName) {
        final MarketApplication appContext = getAppContext();
        final MarketItem item = MarketItem.getItem(packageName);
        // An unknown package is reported and announced through a local "install_failed" broadcast
        // carrying the package name, so local listeners learn that no install started.
        if (item == null) {
            Bugsnag.notify(new NullPointerException("MarketItem for " + packageName + " not found."));
            final Intent intent = new Intent("install_failed").putExtra("extra_package_name", packageName);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            return;
        }
        // A downloaded APK goes straight to the install service; otherwise a simple download is
        // started for it.
        if (item.isDownloaded()) {
            ContextCompat.startForegroundService(appContext, InstallService.newIntent(appContext).setAction(
                    "action_start_installation").putExtra("extra_install_package", packageName));
        } else {
            DownloadService.startSimpleDownload(getAppContext(), packageName);
        }
    }

    public static void installDownloadedApks() {
        final MarketApplication appContext = getAppContext();
        // Unlike installApk, no package extra is set, so the install service receives only the
        // action.
        final Intent intent = InstallService.newIntent(appContext).setAction("action_start_installation");
        ContextCompat.startForegroundService(appContext, intent);
    }

    public static void displayUpdateDialog() {
        final MarketApplication appContext = getAppContext();
        // The dialog activity is launched only while the app is in the background;
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        if (!MarketApplication.Companion.isAppInFront()) {
            final Intent dialogIntent = new Intent(appContext, NotificationActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(dialogIntent);
        }
    }

    public static void notifyOnLowStorage(MarketItem item) {
        final MarketApplication appContext = getAppContext();
        // In the background the update dialog stands in for the message; in front, a long toast
        // names the item.
        if (!MarketApplication.Companion.isAppInFront()) {
            displayUpdateDialog();
        } else {
            ContextHelper.showToast(appContext.getString(R.string.error_cannot_download_item, item.name), Toast.LENGTH_LONG);
        }
    }

    public static void handleFailedDownload(MarketItem item, Throwable throwable) {
        final MarketApplication appContext = getAppContext();
        // The Throwable travels as a Serializable extra next to the item id.
        ContextCompat.startForegroundService(appContext, DownloadService.newIntent(appContext).setAction(
                "action_handle_failed_download").putExtra("extra_package", item.id).putExtra(
                "extra_failure_case", throwable));
    }

    public static void removeApk(MarketItem item) {
        final MarketApplication appContext = getAppContext();
        ContextCompat.startForegroundService(appContext, DownloadService.newIntent(appContext).setAction(
                "action_remove_apk").putExtra("extra_package", item.id));
    }

    private static void startDownload(List<MarketItem> updatableApps) {
        final MarketApplication appContext = getAppContext();
        ContextCompat.startForegroundService(appContext, DownloadService.newIntent(appContext).setAction(
                "action_download_packages").putExtra("extra_ids_for_download", getIdList(updatableApps)));
    }

    private static long[] getIdList(List<MarketItem> items) {
        // An empty list gives null rather than an empty array; items with ids 5 and 9 give {5, 9}
        // in list order.
        if (items.size() == 0) {
            return null;
        }

        long[] ids = new long[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ids[i] = items.get(i).getId();
        }
        return ids;
    }
}
