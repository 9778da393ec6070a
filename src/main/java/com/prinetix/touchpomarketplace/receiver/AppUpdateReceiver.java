/*
 * Reacts to the app's own package being replaced by clearing the download and install progress of
 * each market item that has any, all inside one database transaction. For items with a tracked
 * download, it cancels the download and deletes its file, then deletes all downloaded files. After
 * that cleanup, whether or not it threw, it re-checks root access and asks the updater service to
 * check now. A preference flag records that the system DownloadManager cleanup has been done, so
 * later runs skip that removal.
 */
package com.prinetix.touchpomarketplace.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.ActiveAndroid;
import com.bugsnag.android.Bugsnag;
import com.downloader.PRDownloader;
import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.helper.FilesHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.helper.RootHelper;
import com.prinetix.touchpomarketplace.model.MarketItem;
import com.prinetix.touchpomarketplace.service.UpdaterService;

import timber.log.Timber;

public class AppUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("Action = %s", intent.getAction());

        String action = intent.getAction();

        // Only ACTION_MY_PACKAGE_REPLACED is handled; any other action passes through the switch
        // with no effect.
        switch (action) {
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                Timber.d("Marketplace update received");
                // A failed reset is logged and reported, but it does not stop the root check and
                // the update check that follow.
                try {
                    handleMarketplaceUpdate();
                } catch (Exception e) {
                    Timber.d(e, "Apps resetting after Marketplace update failed.");
                    Bugsnag.notify(e);
                }
                PreferencesHelper.setRootAccessAvailable(RootHelper.isRootedBlocking());
                UpdaterService.checkNow();
                break;
        }
    }

    private void handleMarketplaceUpdate() {
        // All saves in the loop share one transaction. endTransaction in the finally block rolls
        // back unless setTransactionSuccessful was reached, so an exception from any item leaves
        // no item half-reset.
        ActiveAndroid.beginTransaction();

        try {
            DownloadManager downloadManager = (DownloadManager) SingletonsKt.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);

            // Items with no progress of any kind are skipped, so they are not saved again.
            for (MarketItem marketItem : MarketItem.getList()) {
                if (!marketItem.inProgress &&
                        marketItem.action == null &&
                        marketItem.status == null &&
                        marketItem.downloadId == null) {
                    continue;
                }

                Timber.v("Resetting progress for %s", marketItem.id);

                marketItem.inProgress = false;
                marketItem.action = null;
                marketItem.status = null;

                if (marketItem.downloadId != null) {
                    // Removal from the system DownloadManager is tried only while the flag is
                    // unset. Either exception sets the flag, so later items in this loop go
                    // straight to the PRDownloader cleanup, and only IllegalArgumentException is
                    // reported.
                    if (!PreferencesHelper.isNewDmUpdateHandled() && downloadManager != null) {
                        try {
                            downloadManager.remove(marketItem.downloadId);
                        } catch (UnsupportedOperationException e) {
                            PreferencesHelper.setNewDmUpdateHandled(true);
                        } catch (IllegalArgumentException e) {
                            PreferencesHelper.setNewDmUpdateHandled(true);
                            Bugsnag.notify(e);
                        }
                    }
                    // The same downloadId is used as a PRDownloader id, so that download is
                    // cancelled and its file deleted before both fields are cleared.
                    removeFromPrDownloader(marketItem);
                    marketItem.localApkPath = null;
                    marketItem.downloadId = null;
                }

                marketItem.save();

                Timber.v("Progress reset complete for %s", marketItem.id);
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Reached only if the transaction did not throw, after every item's stored path has been
        // cleared.
        FilesHelper.removeAllDownloadedFiles();

        // Set even when no removal threw, so the DownloadManager cleanup above is skipped on later
        // runs.
        PreferencesHelper.setNewDmUpdateHandled(true);
    }

    /**
     * Requires a non-null downloadId, which the only caller checks; the id is narrowed to int for
     * PRDownloader.
     */
    private void removeFromPrDownloader(MarketItem marketItem) {
        PRDownloader.cancel(marketItem.downloadId.intValue());
        if (marketItem.localApkPath != null) {
            FilesHelper.removeFile(marketItem.localApkPath);
        }
    }
}
