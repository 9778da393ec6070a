/*
 * Reacts to the end of one APK download for a single package. On success it checks the stored item
 * and its file, marks the item downloaded, broadcasts "download_complete" and then decides whether
 * to install. On failure it cancels the downloader task, passes the item to DecisionMaker, shows a
 * toast and broadcasts "install_failed". Both paths end in finishDownload, which hides the
 * notification head. It installs this package only when the listener was built with triggerInstall
 * and the download succeeded; otherwise it installs all downloaded APKs once no row is left in the
 * downloading status. All state lives in the MarketItem row, looked up by package id on each
 * callback.
 */
package com.prinetix.touchpomarketplace.listener;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugsnag.android.Bugsnag;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.prinetix.touchpomarketplace.MarketApplication;
import com.prinetix.touchpomarketplace.R;
import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.helper.ContextHelper;
import com.prinetix.touchpomarketplace.helper.DecisionMaker;
import com.prinetix.touchpomarketplace.helper.FilesHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.model.MarketItem;
import com.prinetix.touchpomarketplace.service.NotificationHeadService;

import java.io.File;
import java.util.Date;
import java.util.Objects;

import timber.log.Timber;

/**
 * Listener that handles events caused by completion/failure of an APK download.
 */
public class DownloadListener implements OnDownloadListener {
    /**
     * Package id used to look up the MarketItem row on every callback, and sent in each broadcast
     * as extra_package_name.
     */
    private final String mPackageId;

    /**
     * When true, a successful download installs just this package and the saved item is marked in
     * progress. When false, installing waits until no download remains.
     */
    private final boolean mTriggerInstall;

    public DownloadListener(String packageId, boolean triggerInstall) {
        mPackageId = packageId;
        mTriggerInstall = triggerInstall;
    }

    /**
     * Set the file date to the date of download.
     */
    public void onDownloadComplete(final boolean setFileDate) {
        // A missing row is reported as an error, which still sends install_failed and runs the
        // install decision in finishDownload.
        MarketItem item = MarketItem.getItem(mPackageId);

        if (item == null) {
            onError(new NullPointerException("MarketItem for packageId " + mPackageId + " not found."));
            return;
        }

        // The row is deleted, so the failed status only reaches this in-memory object. The error
        // path (already reported here) still sends the failure broadcast and runs the install check.
        if (item.localApkPath == null) {
            Timber.e("localApkPath was null in onDownloadComplete.");
            Bugsnag.notify(new NullPointerException("localApkPath was null in onDownloadComplete."));
            item.status = MarketItem.Status.STATUS_FAILED;
            item.delete();
            onError((Throwable) null);
            return;
        }

        // Make sure we know that the downloaded file actually exists
        final File file = new File(item.localApkPath);
        // A stored path whose file is gone is handled like a missing path: the row is deleted and
        // the failure path runs without an exception, so no failure-case extra is added.
        if (!file.exists()) {
            Timber.e("File doesn't exist in onDownloadComplete.");
            Bugsnag.notify(new IllegalStateException("File doesn't exist in onDownloadComplete."));
            item.status = MarketItem.Status.STATUS_FAILED;
            item.delete();
            onError((Throwable) null);
            return;
        }

        Timber.i("Download complete for %s", mPackageId);
        if (setFileDate) {
            FilesHelper.setDownloadDate(item.localApkPath, (new Date()).getTime());
            Timber.i("Updating download date for %s", mPackageId);
        }

        item.status = MarketItem.Status.STATUS_DOWNLOADED;
        // in_progress follows mTriggerInstall, so items queued for an immediate install drop out
        // of getUpdatableApps, which selects only in_progress = 0.
        item.inProgress = mTriggerInstall;
        item.save();

        // Every successful download clears the low-storage flag.
        PreferencesHelper.setHasLowStorage(false);

        // The broadcast is sent before finishDownload triggers any install.
        sendDownloadCompleteBroadcast(mPackageId);
        finishDownload(true);
    }

    @Override
    public void onDownloadComplete() {
        // The library callback always stamps the download date.
        onDownloadComplete(true);
    }

    @Override
    public void onError(com.downloader.Error error) {
        Timber.w("Download of %s unsuccessful. Server error: %s. Connection error: %s.", mPackageId,
                error.isServerError(), error.isConnectionError());
        // Passes on only the wrapped exception; if it is null, no failure case is attached to the
        // broadcast.
        onError(error.getException());
    }

    private void onError(Throwable e) {
        // The install_failed broadcast and the toast go out on every failure, with or without an
        // exception.
        Intent intent = new Intent("install_failed");
        intent.putExtra("extra_package_name", mPackageId);
        if (e != null) {
            Timber.e(e, "Error while downloading app %s. hashCode: %s", mPackageId, this.toString());
            Bugsnag.notify(e);
            intent.putExtra("extra_failure_case", e.getMessage());
        }
        MarketItem item = MarketItem.getItem(mPackageId);
        if (item != null) {
            // Cancels any PRDownloader task still tied to the item, narrowing the stored long id
            // to the int the library takes.
            if (item.downloadId != null) {
                Timber.i("Removing from PRDownloader, downloadId: %s", item.downloadId);
                PRDownloader.cancel(item.downloadId.intValue());
            }

            // Receives the possibly null cause. When the row is already gone, as after the deletes
            // in onDownloadComplete, this step is skipped.
            DecisionMaker.handleFailedDownload(item, e);
        }

        MarketApplication context = SingletonsKt.getAppContext();
        ContextHelper.showToast(R.string.error_installation_unsuccessful, Toast.LENGTH_SHORT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        finishDownload(false);
    }

    private void finishDownload(boolean complete) {
        // Counts rows still in the waiting status; the count only matters when this package is not
        // installed directly.
        int downloadingApps = MarketItem.getDownloadingApps().size();
        // Example: triggerInstall true with success installs only this package. triggerInstall
        // false, or any failure, installs every downloaded APK once the count is zero, and
        // otherwise does nothing until the last download ends.
        if (mTriggerInstall && complete) {
            Timber.i("Triggering install for %s", mPackageId);
            installDownloaded(mPackageId);
        } else if (downloadingApps == 0) {
            installDownloaded(null);
        }
        // Runs on every completion and failure, whatever the install decision.
        NotificationHeadService.hide();
    }

    private void installDownloaded(@Nullable String packageId) {
        // A null or empty id selects the batch install of every downloaded APK.
        if (TextUtils.isEmpty(packageId)) {
            DecisionMaker.installDownloadedApks();
        } else {
            DecisionMaker.installApk(Objects.requireNonNull(packageId));
        }
    }

    private void sendDownloadCompleteBroadcast(String packageId) {
        Intent intent = new Intent("download_complete").putExtra("extra_package_name", packageId);
        LocalBroadcastManager.getInstance(SingletonsKt.getAppContext()).sendBroadcast(intent);
    }
}
