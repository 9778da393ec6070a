/*
 * Android service that installs downloaded apps one at a time: requests arrive as intent actions
 * in onStartCommand, items wait in mInstallItems, and mCurrentItem holds the one being installed.
 * installFromQueue takes the next item and, after the item's updateDelay, either sends a local
 * INSTALL_PATH broadcast (non-rooted) or runs a package-manager or superuser install task. Every
 * outcome (an ACTION_INSTALL_COMPLETE intent, the timeout check or a task callback) ends in
 * checkInstallResult. That method broadcasts INSTALL_COMPLETE or INSTALL_FAILED, and
 * installComplete then clears mCurrentItem and starts the next queued item. A package-manager
 * internal error gets one delayed retry on mExecutor.
 */
package com.prinetix.touchpomarketplace.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugsnag.android.Bugsnag;
import com.prinetix.pminstaller.PackageManagerInstallApkTask;
import com.prinetix.pminstaller.obj.PackageInstallResult;
import com.prinetix.pminstaller.observer.PackageInstalledObserver;
import com.prinetix.touchpomarketplace.R;
import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.helper.AppInfoHelper;
import com.prinetix.touchpomarketplace.helper.ContextHelper;
import com.prinetix.touchpomarketplace.helper.DecisionMaker;
import com.prinetix.touchpomarketplace.helper.InstallHelper;
import com.prinetix.touchpomarketplace.helper.NotificationHelper;
import com.prinetix.touchpomarketplace.helper.PermissionsHelper;
import com.prinetix.touchpomarketplace.helper.RootHelper;
import com.prinetix.touchpomarketplace.model.MarketItem;
import com.prinetix.touchpomarketplace.task.SuperuserInstallApkTask;

import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * For performing actual package installation. Only a single package can be in the process
 * of installation at a time.
 */
public class InstallService extends Service {

  /**
   * Private, so other code reaches it only through checkInstallTimeout, which leads to
   * checkTimeout.
   */
  private static final String ACTION_CHECK_INSTALL_TIMEOUT =
      "action_check_install_timeout";

  /**
   * With a non-empty EXTRA_INSTALL_PACKAGE only that package is installed; without it install()
   * goes over all downloaded apps.
   */
  public static final String ACTION_INSTALL_REQUEST =
      "action_start_installation";

  public static final String DOWNLOAD_COMPLETE =
      "download_complete";

  public static final String ACTION_INSTALL_COMPLETE =
      "action_install_complete";

  public static final String ACTION_CANCEL_INSTALLATION =
      "action_cancel_installation";

  public static final String ACTION_RESET_AFTER_FAILURE =
      "action_reset_after_failure";

  public static final String EXTRA_INSTALL_PACKAGE =
      "extra_install_package";

  public static final String EXTRA_PATH =
      "extra_path";

  public static final String EXTRA_PACKAGE_NAME =
      "extra_package_name";

  public static final String EXTRA_INSTALL_RESULT =
      "extra_installation_result";

  /**
   * Local broadcast action sent by installNonSilently, carrying EXTRA_PATH and EXTRA_PACKAGE_NAME.
   */
  public static final String INSTALL_PATH =
      "install_path";

  /**
   * INSTALL_COMPLETE and INSTALL_FAILED are the local broadcast actions sent by
   * checkInstallResult, each with EXTRA_PACKAGE_NAME.
   */
  public static final String INSTALL_COMPLETE =
      "install_complete";

  public static final String INSTALL_FAILED =
      "install_failed";

  /**
   * Of these negative codes, only RESULT_INSTALL_TIMEOUT is produced in this class;
   * checkInstallResult treats any code other than Activity.RESULT_OK (-1) as a failure.
   */
  public static final int RESULT_EXCEPTION_CAUGHT = -994;
  public static final int RESULT_PARENT_DIR_NOT_EXECUTABLE = -993;
  public static final int RESULT_FILE_DOES_NOT_EXIST = -992;
  public static final int RESULT_FILE_NOT_READABLE = -996;
  public static final int RESULT_PATH_NULL = -991;
  public static final int RESULT_INSTALL_TIMEOUT = -990;
  /**
   * Compared with the package-manager result code to decide whether PackageInstalledRunnable
   * schedules the 30-second retry.
   */
  public static final int INSTALL_FAILED_INTERNAL_ERROR = -110;

  /**
   * Item that is being installed.
   */
  private MarketItem mCurrentItem;

  /**
   * Queue of items to be installed.
   */
  private final LinkedBlockingQueue<MarketItem> mInstallItems = new LinkedBlockingQueue<>();

  /**
   * One worker thread, used only to run a delayed RetryRunnable.
   */
  private final ScheduledThreadPoolExecutor mExecutor =
      new ScheduledThreadPoolExecutor(1);

  /**
   * Main thread handler used for delayed and posted work.
   */
  private final Handler mMainThreadHandler =
      new Handler(Looper.getMainLooper());

  /**
   * Handed to bound clients so they can call getCurrentInstallingItem on this instance.
   */
  private final Binder mBinder = new Binder();

  /**
   * Starts install service with intent to install completed installation.
   */
  public static void startWithInstallComplete(Context context, int result) {
    // The result is checked against mCurrentItem, so it only counts if an install is in progress
    // when the intent arrives.
    Intent intent = newIntent(context);
    intent.setAction(ACTION_INSTALL_COMPLETE);
    intent.putExtra(EXTRA_INSTALL_RESULT, result);
    // Starting with startForegroundService obliges the service to call startForeground, which
    // onCreate does on Android O and later.
    ContextCompat.startForegroundService(context, intent);
  }

  public static void resetService(Context context) {
    Intent intent = newIntent(context);
    intent.setAction(ACTION_RESET_AFTER_FAILURE);
    ContextCompat.startForegroundService(context, intent);
  }

  public static void cancelInstallation(Context context, String appPackageName) {
    Intent intent = newIntent(context);
    intent.setAction(ACTION_CANCEL_INSTALLATION);
    intent.putExtra(EXTRA_PACKAGE_NAME, appPackageName);
    ContextCompat.startForegroundService(context, intent);
  }

  public static void checkInstallTimeout(Context context) {
    ContextCompat.startForegroundService(context,
        InstallService.newIntent(context).setAction(ACTION_CHECK_INSTALL_TIMEOUT));
  }

  public static Intent newIntent(Context context) {
    return new Intent(context, InstallService.class);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Below Android O the service runs without the ongoing notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationHelper instance = NotificationHelper.getInstance();
      startForeground(instance.getOngoingNotificationId(), instance.getOngoingNotification());
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A retry already waiting still runs; the thread ends after it.
    mExecutor.shutdown();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent can arrive when the system restarts the sticky service; nothing is done then.
    if (intent == null) {
      return START_STICKY;
    }
    String action = intent.getAction();
    if (action == null) {
      return START_STICKY;
    }
    switch (action) {
      case ACTION_CHECK_INSTALL_TIMEOUT:
        checkTimeout();
        break;

      case ACTION_INSTALL_REQUEST:
        String packageName = intent.getStringExtra(EXTRA_INSTALL_PACKAGE);
        // isEmpty covers both null and ""; getItem may still return null, which installApk logs
        // and ignores.
        if (!TextUtils.isEmpty(packageName)) {
          MarketItem requestedItem = MarketItem.getItem(packageName);
          installApk(requestedItem);
        } else {
          install();
        }
        break;

      case ACTION_INSTALL_COMPLETE:
        // A result with no current item is dropped without touching the queue.
        if (mCurrentItem == null) {
          Timber.e("mCurrentItem was NULL when ACTION_INSTALL_COMPLETE came.");
          return START_STICKY;
        }
        // A missing extra gives 42, which is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so it
        // counts as a failure that installComplete does not retry.
        int installationResult =
            intent.getIntExtra(EXTRA_INSTALL_RESULT, 42);
        checkInstallResult(mCurrentItem, installationResult);
        break;

      case ACTION_CANCEL_INSTALLATION:
        String appPackageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        MarketItem item = MarketItem.getItem(appPackageName);
        if (item != null) {
          // The running install cannot be stopped; only queued items are removed.
          if (item.equals(mCurrentItem)) {
            Timber.i("Request for cancel installation of %s failed " +
                "- already installing.", item.id);
          } else {
            mInstallItems.remove(item);
            item.status = "failed";
            // Consider saving previous state here.
            item.save();
            DecisionMaker.removeApk(item);
            Timber.i("%s removed from the installation queue", item.id);
          }
        }
        break;

      case ACTION_RESET_AFTER_FAILURE:
        resetService();
        break;
    }
    return START_STICKY;
  }

  /**
   * Returns current installing item or null if none.
   */
  public MarketItem getCurrentInstallingItem() {
    // Meant for bound clients through Binder.getService.
    return mCurrentItem;
  }

  /**
   * Removes the apk files of the current item and of all queued items.
   */
  private void resetService() {
    // Only apk files are deleted here; mCurrentItem and the queue keep their contents.
    if (mCurrentItem != null) {
      DecisionMaker.removeApk(mCurrentItem);
    }
    for (MarketItem item : mInstallItems) {
      DecisionMaker.removeApk(item);
    }
  }

  /**
   * Starts (or enqueues) installation of the downloaded applications.
   */
  private void install() {
    // For rooted devices.
    if (RootHelper.isSilentInstallAvailable()) {
      List<MarketItem> apps = MarketItem.getDownloadedApps();
      boolean dialogOpen = false;
      // An app tried less than a minute ago is skipped, e.g. lastInstallDate 30 s ago is later
      // than now minus 60 s.
      for (MarketItem app : apps) {
        // Attempt no 2 in one minute.
        if (app.lastInstallDate != null && app.lastInstallDate.getTime() > new Date().getTime() -
            TimeUnit.MINUTES.toMillis(1)) continue;

        // Apps that need the dialog are not installed here; one dialog covers all of them after
        // the loop.
        if (app.displayUpdateDialog) {
          dialogOpen = true;
        } else {
          installApk(app);
        }
      }

      if (dialogOpen) {
        DecisionMaker.displayUpdateDialog();
      }

    } else { // For non rooted devices.
      // Without silent install, every request goes through the update dialog.
      DecisionMaker.displayUpdateDialog();
    }
  }

  /**
   * Starts the installation or enqueues the application if an installation is currently running.
   */
  private void installApk(MarketItem item) {
    if (item == null) {
      Timber.i("installApk(null), probably an empty queue.");
      return;
    }
    if (item.localApkPath == null) {
      Timber.w("installApk(%s): marketItem.localApkPath == null", item.id);
      return;
    }
    // Only the current item is checked here by id and versionCode; duplicates already in the queue
    // are caught by enqueueItem's contains check.
    if (mCurrentItem != null && mCurrentItem.id.equals(item.id) &&
        mCurrentItem.versionCode == item.versionCode) {
      Timber.i("Application %s is already being installed.", item.id);
      return;
    }

    // Marked in progress even when the item is already queued or another install is running.
    item.inProgress = true;
    item.save();

    enqueueItem(item);

    // When busy, the item waits until installComplete calls installApk on the queue head.
    if (mCurrentItem == null) {
      mCurrentItem = installFromQueue();
    }
  }

  private void enqueueItem(MarketItem item) {
    // Membership relies on MarketItem.equals.
    if (!mInstallItems.contains(item)) {
      try {
        Timber.i("Enqueuing %s.", item.id);
        // The lock keeps the put and the move of the marketplace item together against other code
        // that locks the queue.
        synchronized (mInstallItems) {
          mInstallItems.put(item);
          // The marketplace's own update is moved to the tail: queue [self, A] plus B becomes
          // [self, A, B], then [A, B, self].
          MarketItem selfItem = MarketItem.getItem("com.prinetix.touchpomarketplace");
          if (mInstallItems.contains(selfItem)) {
            Timber.i("Queue does contain Marketplace, postponing it.");
            mInstallItems.remove(selfItem);
            mInstallItems.put(selfItem); // Make self update least important when updating apps.
          }
        }
      } catch (InterruptedException e) {
        // put on this unbounded queue does not wait for space, so only a thread interrupt reaches
        // here.
        Bugsnag.notify(e);
      }
    }
  }

  /**
   * Installs next application from the queue.
   */
  private MarketItem installFromQueue() {
    // poll removes the head, or returns null when the queue is empty.
    MarketItem item = mInstallItems.poll();
    if (item == null) {
      Timber.i("Item to install from queue was null.");
      return null;
    }
    Timber.i("installFromQueue, Package: %s", item.id);

    // This timestamp drives both the five-minute timeout in checkTimeout and the one-minute skip
    // in install().
    item.lastInstallDate = new Date();
    item.status = "installing";
    item.save();

    // Sends the update broadcast at once; in both branches below the install itself waits
    // updateDelay ms.
    if (item.updateDelay > 0 && AppInfoHelper.isAppInstalled(item.id)) {
      Timber.i("Delayed install, sending broadcast, waiting for %s ms.", item.updateDelay);
      Intent intent = new Intent("com.prinetix.touchpomarketplace.action.UPDATE");
      intent.putExtra("package", item.id);
      sendBroadcast(intent);
    }

    if (!RootHelper.isSilentInstallAvailable()) {
      installNonSilently(item);
    } else {
      // The head notification is shown unless either external-install flag is set; the result
      // callbacks hide it.
      if (!item.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL) && !item.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL_LEGACY)) {
        NotificationHeadService.show();
      }
      installSilently(item);
    }

    return item;
  }

  private void installNonSilently(MarketItem item) {
    // No install happens in the service here; mCurrentItem stays set until ACTION_INSTALL_COMPLETE
    // arrives or checkTimeout fires.
    mMainThreadHandler.postDelayed(() -> {
      Timber.i("Non-rooted device install, starting ProxyActivity.");
      Intent intent = new Intent(INSTALL_PATH)
          .putExtra(EXTRA_PATH, item.localApkPath)
          .putExtra(EXTRA_PACKAGE_NAME, item.id);
      LocalBroadcastManager.getInstance(InstallService.this).sendBroadcast(intent);
    }, item.updateDelay);
  }

  private void installSilently(MarketItem item) {
    // This Handler uses the looper of the calling thread, so the caller must have one.
    new Handler().postDelayed(() -> {
      Timber.i("Rooted device install.");

      if ("com.prinetix.touchpomarketplace".equals(item.id)) {
        // Display toast for the self update.
        ContextHelper.showToast(R.string.updating_marketplace_app, Toast.LENGTH_LONG);
      }

      // If neither branch applies, no task runs and mCurrentItem is cleared only by the timeout
      // check.
      if (RootHelper.hasInstallPermission()) {
        new PackageManagerInstallApkTask(SingletonsKt.getAppContext(),
            item.localApkPath, new PackageInstalledObserver() {
          @Override
          public void packageInstalled(PackageInstallResult packageInstallResult) {
            Timber.i("Package %s installed by PackageManagerTask with result %s",
                item.id, packageInstallResult);
            for (Throwable t : getNonFatalProblems()) {
              Timber.w(t, "Package %s installation problem.", item.id);
            }
            // The result is handled on the main thread, and shouldRetry true allows one retry on
            // an internal error.
            mMainThreadHandler.post(new PackageInstalledRunnable(
                item, true /* shouldRetry */, packageInstallResult));
          }

        }).execute();
      } else if (RootHelper.isRootedPref()) {
        new SuperuserInstallApkTask(item.localApkPath, result -> {
          // Output "0" maps to RESULT_OK; anything else maps to RESULT_CANCELED, which
          // installComplete may retry when item.retry is set.
          checkInstallResult(item, "0".equals(result) ?
              Activity.RESULT_OK : Activity.RESULT_CANCELED);
          NotificationHeadService.hide();
        }).execute();
      }

    }, item.updateDelay);
  }

  /**
   * Checks if installation is not in progress for too long. If it is reset progress.
   */
  private void checkTimeout() {
    if (mCurrentItem != null) {
      // A missing start time counts as 0, so such an item is treated as timed out at once.
      long lastInstallDateTime =
          (mCurrentItem.lastInstallDate == null) ? 0 : mCurrentItem.lastInstallDate.getTime();
      // An install started 6 minutes ago times out: now minus 5 minutes is later than its start.
      if (new Date().getTime() - TimeUnit.MINUTES.toMillis(5) > lastInstallDateTime) {
        checkInstallResult(mCurrentItem, RESULT_INSTALL_TIMEOUT);
      }
    }
  }

  /**
   * Checks installation result and responds appropriately.
   */
  private void checkInstallResult(MarketItem item, int resultCode) {
    Intent intent;
    if (resultCode == Activity.RESULT_OK) {
      intent = new Intent(InstallService.INSTALL_COMPLETE);
    } else {
      // A failure while install permission is missing also tells the user why.
      if (!PermissionsHelper.checkRequestInstallPermission()) {
        Timber.i("App %s could not be installed. Install permission revoked.",
            item.id);
        ContextHelper.showToast(getString(R.string.error_app_not_installed_permission_needed,
            item.name), Toast.LENGTH_LONG);
      }
      if (resultCode == RESULT_INSTALL_TIMEOUT) {
        Timber.i("InstallService progress reset. Installation of %s timed out.", item.id);
      }
      intent = new Intent(InstallService.INSTALL_FAILED);
    }
    intent.putExtra(InstallService.EXTRA_PACKAGE_NAME, item.id);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    // The external-install toast needs both flags set at once.
    if (item.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL)
        && item.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL_LEGACY)) {
      InstallHelper.showExternalInstallCompleteToast(resultCode);
    }

    // installComplete clears mCurrentItem and moves the queue on, after the listeners have been
    // told.
    installComplete(item, resultCode);
  }

  /**
   * Executed on installation complete. Responsible for retrying a failed installation or
   * removing the installation file (apk), and for installing the next queued item.
   *
   * @param marketItem application that has just been installed
   * @param resultCode installation result code
   */
  private void installComplete(MarketItem marketItem, int resultCode) {
    Timber.i("Install completed: %s:%s, result = %s.", marketItem.id,
        marketItem.versionCode, resultCode);

    // Only RESULT_CANCELED with retry set is retried; a timeout (-990) or a missing result (42)
    // removes the apk instead.
    if (resultCode == Activity.RESULT_CANCELED && marketItem.retry) {
      marketItem.retryCount++;
      marketItem.save();
      DecisionMaker.installApk(marketItem.id);
    } else {
      DecisionMaker.removeApk(marketItem);
    }

    // A mismatch is only logged; the state is still cleared so the queue can move on.
    if (mCurrentItem == null || !mCurrentItem.equals(marketItem)) {
      Timber.e("Install Complete BUT mCurrentItem=%s & marketItem=%s", mCurrentItem, marketItem);
    }

    mCurrentItem = null;
    Timber.i("Trying to peek the queue and install the next item..");
    // peek, not poll: installApk finds the head already queued, skips enqueuing it, and
    // installFromQueue then polls it. Queue [A, B] makes A current and leaves [B]; an empty queue
    // gives null, which installApk ignores.
    installApk(mInstallItems.peek());
  }

  /**
   * Runs on the mExecutor thread, and its result comes back with shouldRetry false, so a chain
   * gets at most one retry.
   */
  private class RetryRunnable implements Runnable {
    private final MarketItem mItem;

    RetryRunnable(MarketItem item) {
      mItem = item;
    }

    @Override
    public void run() {
      Timber.i("Retrying to install app after 30 seconds.");
      new PackageManagerInstallApkTask(SingletonsKt.getAppContext(), mItem.localApkPath, new
          PackageInstalledObserver() {

        @Override
        public void packageInstalled(PackageInstallResult packageInstallResult) {
          Timber.i("Package %s installed by PackageManagerTask after retry with result %s",
              RetryRunnable.this.mItem.id, packageInstallResult);
          for (Throwable t : getNonFatalProblems()) {
            Timber.w(t, "Package %s retry problem.", RetryRunnable.this.mItem.id);
          }
          mMainThreadHandler.post(new PackageInstalledRunnable(
              RetryRunnable.this.mItem, false /* shouldRetry */, packageInstallResult));
        }

      }).execute();
    }
  }

  private class PackageInstalledRunnable implements Runnable {
    private final MarketItem mItem;
    private final boolean mRetry;
    private final PackageInstallResult mResult;

    PackageInstalledRunnable(MarketItem item, boolean retry, PackageInstallResult result) {
      mItem = item;
      mRetry = retry;
      mResult = result;
    }

    @Override
    public void run() {
      // Result -110 with mRetry true schedules the retry and returns, so mCurrentItem stays set
      // and the head notification stays visible during the 30-second wait.
      if (mRetry && INSTALL_FAILED_INTERNAL_ERROR == mResult.getResultCode()) {
        // Wait 30 sec before retrying.
        mExecutor.schedule(new RetryRunnable(mItem), 30, TimeUnit.SECONDS);
        return;
      }

      if (!mResult.getSuccess()) {
        Timber.e("Installation failed %s (%d)", mResult.getErrorMessage(),
            mResult.getResultCode());
      }

      // Success maps to RESULT_OK; any failure maps to RESULT_CANCELED, so installComplete may
      // still retry it through DecisionMaker.
      checkInstallResult(mItem, mResult.getSuccess() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);

      NotificationHeadService.hide();
    }
  }

  /**
   * Binder for local clients; getService returns the running instance itself.
   */
  public class Binder extends android.os.Binder {
    public InstallService getService() {
      return InstallService.this;
    }
  }
}
