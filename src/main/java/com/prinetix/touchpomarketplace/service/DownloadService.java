/*
 * Runs as a foreground service that drives APK downloads for market items. Each intent action
 * loads the item by package name or by id list, then starts, fails, removes or cancels its
 * download. Starting a download checks the item's status and PRDownloader's status, and either
 * reuses a still-valid APK or deletes stale files. It then fetches the content length off the main
 * thread, picks a downloads directory with enough room and hands the request to PRDownloader with
 * a DownloadListener. Progress lives in MarketItem fields (status, inProgress, action, downloadId,
 * localApkPath), which are saved after each change, and failures or removals reset them.
 */
package com.prinetix.touchpomarketplace.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugsnag.android.Bugsnag;
import com.downloader.PRDownloader;
import com.downloader.Status;
import com.downloader.request.DownloadRequest;
import com.prinetix.touchpomarketplace.R;
import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.helper.AppInfoHelper;
import com.prinetix.touchpomarketplace.helper.ContextHelper;
import com.prinetix.touchpomarketplace.helper.DecisionMaker;
import com.prinetix.touchpomarketplace.helper.FilesHelper;
import com.prinetix.touchpomarketplace.helper.NotificationHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.helper.RootHelper;
import com.prinetix.touchpomarketplace.listener.DownloadListener;
import com.prinetix.touchpomarketplace.model.MarketItem;
import com.prinetix.touchpomarketplace.task.ContentLengthTask;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import timber.log.Timber;

public class DownloadService extends Service {

    /**
     * Actions accepted by onStartCommand. Their extras carry a package name, an array of item ids,
     * or a Throwable describing a failure.
     */
    public static final String ACTION_SIMPLE_DOWNLOAD = "action_simple_download";
    public static final String ACTION_DOWNLOAD_PACKAGES = "action_download_packages";
    public static final String ACTION_HANDLE_FAILED_DOWNLOAD = "action_handle_failed_download";
    public static final String ACTION_REMOVE_APK = "action_remove_apk";
    public static final String ACTION_CANCEL_DOWNLOAD = "action_cancel_download";
    public static final String EXTRA_PACKAGE = "extra_package";
    public static final String EXTRA_IDS_FOR_DOWNLOAD = "extra_ids_for_download";
    public static final String EXTRA_FAILURE_CASE = "extra_failure_case";

    public static final long DOWNLOADS_RETENTION_PERIOD_HOURS = 24;

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadService.class);
    }

    /**
     * Uses startForegroundService so the start is allowed from the background on Android 8 and
     * later; onCreate then calls startForeground to meet that requirement.
     */
    public static void startSimpleDownload(Context context, String packageName) {
        ContextCompat.startForegroundService(context,
                newIntent(context)
                        .setAction(ACTION_SIMPLE_DOWNLOAD)
                        .putExtra(DownloadService.EXTRA_PACKAGE, packageName));
    }

    public static void cancelDownload(Context context, String packageName) {
        ContextCompat.startForegroundService(context,
                newIntent(context)
                        .setAction(ACTION_CANCEL_DOWNLOAD)
                        .putExtra(EXTRA_PACKAGE, packageName));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later, a service started with startForegroundService must call
        // startForeground promptly or the system stops it. Older versions skip the ongoing
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            startForeground(notificationHelper.getOngoingNotificationId(), notificationHelper.getOngoingNotification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a START_STICKY service with a null intent after restarting it.
        // Nothing is pending then, so the service only stays alive.
        if (intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            return START_STICKY;
        }

        // Every action except ACTION_DOWNLOAD_PACKAGES identifies its item through this extra.
        String packageName = intent.getStringExtra(EXTRA_PACKAGE);

        switch (action) {
            case ACTION_SIMPLE_DOWNLOAD: {
                MarketItem item = loadMarketItem(packageName);
                if (item != null) {
                    startDownload(item, true);
                }
                break;
            }
            case ACTION_DOWNLOAD_PACKAGES:
                // Items are looked up as a batch by numeric id rather than by package name.
                long[] ids = intent.getLongArrayExtra(EXTRA_IDS_FOR_DOWNLOAD);
                if (ids != null) {
                    downloadApks(ids);
                }
                break;
            case ACTION_HANDLE_FAILED_DOWNLOAD: {
                MarketItem item = loadMarketItem(packageName);
                if (item != null) {
                    // The cause arrives as a Serializable extra and may be null; downloadFailed
                    // accepts a null cause.
                    Throwable e = (Throwable) intent.getSerializableExtra(EXTRA_FAILURE_CASE);
                    downloadFailed(item, e);
                }
                break;
            }
            case ACTION_REMOVE_APK: {
                MarketItem item = loadMarketItem(packageName);
                if (item != null) {
                    removeApk(item);
                }
                break;
            }
            case ACTION_CANCEL_DOWNLOAD: {
                MarketItem item = loadMarketItem(packageName);
                if (item != null) {
                    // Files and progress are cleared only for a tracked download that is still
                    // downloading or waiting. The head is hidden and installation is cancelled
                    // whenever the item exists.
                    if (item.downloadId != null && item.isDownloadingOrWaiting()) {
                        removeApk(item);
                    }
                    NotificationHeadService.hide();
                    InstallService.cancelInstallation(this, packageName);
                }
                break;
            }
        }

        return START_STICKY;
    }

    private MarketItem loadMarketItem(String packageName) {
        // A null or empty package name yields null, so the calling action is skipped without a
        // database query.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        return MarketItem.getItem(packageName);
    }

    private void downloadApks(long[] ids) {
        Timber.i("downloadApks");
        // Every item in the batch starts with simpleDownload false, and that value is passed on to
        // its DownloadListener.
        List<MarketItem> marketItems = MarketItem.getByIdList(ids);
        for (MarketItem marketItem : marketItems) {
            startDownload(marketItem, false);
        }
    }

    private void startDownload(final MarketItem item, boolean simpleDownload) {
        // The head is shown unless the item has FLAG_EXTERNAL_INSTALL and silent install is available.
        if (!item.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL) || !RootHelper.isSilentInstallAvailable()) {
            NotificationHeadService.show();
        }

        // -1 marks "no download", and Status.UNKNOWN is then used without asking PRDownloader.
        int downloadId = item.downloadId == null ? -1 : item.downloadId.intValue();
        Status status = item.downloadId == null ? Status.UNKNOWN : PRDownloader.getStatus(downloadId);

        Timber.i("Start download %s. DownloaderStatus: %s. DownloadId: %s. Item status: %s", item.id, status, item.downloadId, item.status);
        // Repeated start requests for an item that is already waiting or installing are ignored.
        if ("waiting".equals(item.status) || "installing".equals(item.status)) {
            Timber.i("Not starting download for item %s. Item already in progress.", item.id);
            return;
        }

        // These fields reach the database only at the later save, so the early returns in the
        // switch leave the stored row unchanged by this method.
        item.status = "waiting";
        item.inProgress = true;

        // Created before the switch because the reuse case completes through this listener without
        // downloading anything.
        final DownloadListener listener = new DownloadListener(item.id, simpleDownload);

        String expectedApkPath = null;
        switch (status) {
            // PRDownloader already holds this download, so nothing new is started.
            case RUNNING:
            case QUEUED:
                // download is already ongoing
                return;
            // A paused download is cancelled and its partial file deleted, so the download starts
            // again from scratch.
            case PAUSED:
                PRDownloader.cancel(downloadId);
                if (item.localApkPath != null) {
                    Timber.i("Status paused, removing file.");
                    FilesHelper.removeFile(item.localApkPath);
                }
                item.status = null;
                break;
            case FAILED:
            case CANCELLED:
                if (item.localApkPath != null) {
                    Timber.i("Status cancelled, removing file.");
                    FilesHelper.removeFile(item.localApkPath);
                }
                break;
            // A file is reused only when it is valid and sits exactly at the path it would get in
            // the current downloads directory. If generating that path throws, expectedApkPath
            // stays null, the equals check fails and the file is deleted.
            case UNKNOWN:
            case COMPLETED:
                if (item.localApkPath != null) {
                    try {
                        expectedApkPath = item.generateLocalApkPath(FilesHelper
                                .getSuitableDownloadsDir(-1)
                                .getAbsolutePath());
                    } catch (Exception e) {
                        Timber.e(e, "Error while generating tmp path.");
                    }
                    if (FilesHelper.isFileValid(item.localApkPath) && item.localApkPath.equals(expectedApkPath)) {
                        Timber.i("Apk file for %s is still valid and we are not downloading it again.", item.id);
                        listener.onDownloadComplete(false);
                        return;
                    } else {
                        Timber.i("Apk file for %s is not valid anymore, deleting apk.", item.id);
                        FilesHelper.removeFile(item.localApkPath);
                    }
                }
                break;
        }

        // Records whether this run updates an installed app or installs it fresh.
        if (item.isUpdatable()) {
            item.action = "update";
        } else {
            item.action = "install";
        }

        item.save();

        Timber.i("Running ContentLengthTask for %s", item.id);

        // The content length is fetched on the thread pool first. Success continues in
        // performDownload, while failure shows a toast, sends a local install_failed broadcast
        // with the package name and message, and marks the item failed.
        new ContentLengthTask(item.apkUri, new ContentLengthTask.Listener() {
            @Override
            public void onSuccess(long contentLength) {
                performDownload(item, item.apkUri, contentLength, listener);
            }

            @Override
            public void onFailure(Throwable throwable) {
                ContextHelper.showToast(R.string.error_installation_unsuccessful, Toast.LENGTH_SHORT);

                Intent intent = new Intent("install_failed");
                intent.putExtra("extra_package_name", item.id);
                if (throwable != null) {
                    intent.putExtra("extra_failure_case", throwable.getMessage());
                }
                LocalBroadcastManager.getInstance(SingletonsKt.getAppContext()).sendBroadcast(intent);

                downloadFailed(item, throwable);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void performDownload(MarketItem item, final String url, final long contentLength, final DownloadListener listener) {
        final File directory;

        try {
            // The directory is chosen from the byte size reported by ContentLengthTask. If no
            // location has room, the item is failed through notEnoughSpace.
            directory = FilesHelper.getSuitableDownloadsDir(contentLength);
        } catch (FilesHelper.NotEnoughSpaceException e) {
            notEnoughSpace(item, e);
            return;
        }

        Timber.i("Starting download with PRDownloader.");

        String targetDir = directory.getAbsolutePath();

        DownloadRequest downloadRequest = PRDownloader.download(url, targetDir, item.generateDownloadFileName()).build();

        // localApkPath is stored in the form that startDownload later compares against when
        // deciding whether to reuse the file.
        item.localApkPath = item.generateLocalApkPath(targetDir);
        item.inProgress = true;
        item.status = "waiting";
        // PRDownloader's int id is widened to long for storage and narrowed back for getStatus and
        // cancel.
        item.downloadId = (long) downloadRequest.start(listener);
        item.save();
    }

    private void notEnoughSpace(MarketItem item, FilesHelper.NotEnoughSpaceException e) {
        // Records low storage and notifies about it, then fails the item like any other download.
        PreferencesHelper.setHasLowStorage(true);
        DecisionMaker.notifyOnLowStorage(item);
        downloadFailed(item, e);
    }

    private void downloadFailed(MarketItem item, Throwable e) {
        Timber.e(e, "Download failed for %s.", item.id);
        item.status = "failed";
        item.inProgress = false;
        // With downloadId cleared, the next start treats the item as UNKNOWN, and the kept
        // localApkPath is then checked for reuse or deleted.
        item.downloadId = null;

        NotificationHeadService.hide();

        // Timeouts, unknown hosts and lack of space are not reported; only other non-null causes
        // go to Bugsnag.
        if (e != null && !(e instanceof SocketTimeoutException) && !(e instanceof UnknownHostException)
                && !(e instanceof FilesHelper.NotEnoughSpaceException)) {
            Bugsnag.notify(e);
        }

        item.save();
    }

    private void removeApk(MarketItem item) {
        Timber.i("Attempt to remove saved apk file of %s", item.id);

        if (item.downloadId != null) {
            Status status = PRDownloader.getStatus(item.downloadId.intValue());
            // UNKNOWN means PRDownloader holds no record, so cancel is called only for downloads
            // it knows about.
            if (!Status.UNKNOWN.equals(status)) {
                Timber.i("Cancelling PRDownloader download for %s", item.id);
                PRDownloader.cancel(item.downloadId.intValue());
            }
        }

        // The path is copied before the field is cleared, so the file can still be deleted after
        // the row is saved.
        String apkPath = item.localApkPath;
        PackageInfo installedPackage = AppInfoHelper.getInstalledPackage(item.id);
        // With installed 12 and item 10, installedVersionCode becomes 12, the installed value.
        if (installedPackage != null && installedPackage.versionCode >= item.versionCode) {
            Timber.i("Updating versionCode of %s from %s to %s", item.id, item.versionCode, installedPackage.versionCode);
            item.installedVersionCode = installedPackage.versionCode;
        }
        // Returns the item to an idle state by clearing progress, retry counters and flags in a
        // single save.
        item.inProgress = false;
        item.downloadId = null;
        item.localApkPath = null;
        item.status = null;
        item.action = null;
        item.retry = false;
        item.retryCount = 0;
        item.clearFlags();
        item.save();

        Timber.i("Progress null-ed for %s", item.id);

        if (apkPath != null) {
            Timber.i("Trying to remove the actual file from the storage for %s, path: %s", item.id, apkPath);
            FilesHelper.removeFile(apkPath);
        }

        Timber.i("APK for %s was removed", item.id);
    }
}
