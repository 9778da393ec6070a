/*
 * Runs periodic update checks on a single-thread scheduler inside a foreground service, which the
 * static entry points start with intent extras. checkNow asks for an immediate check, optionally
 * forced past the refresh-rate wait, while scheduleCheck and postponeCheck push the next check out
 * by a number of minutes. onCreate registers a screen-on receiver and a local install-status
 * receiver and starts the download service; onDestroy unregisters both and shuts the scheduler
 * down. Each scheduling request cancels the pending check before queueing a new fixed-rate one, so
 * at most one schedule stays active.
 */
package com.prinetix.touchpomarketplace.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.DateUtils;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prinetix.touchpomarketplace.MarketApplication;
import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.helper.NotificationHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.receiver.InstallInfoReceiver;
import com.prinetix.touchpomarketplace.receiver.ScreenOnReceiver;
import com.prinetix.touchpomarketplace.task.UpdateCheckRunnable;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class UpdaterService extends Service {
    private static final String EXTRA_FORCE_CHECK = "extra_force_check";
    private static final String EXTRA_CHECK_RATE_MINUTES = "extra_check_rate";
    public static final int MINIMUM_UPDATE_PERIOD = 1000 * 60; // 1 minute

    /**
     * Without force, the check still waits if the last one is more recent than the refresh rate.
     */
    public static void checkNow() {
        checkNow(false);
    }

    public static void checkNow(boolean force) {
        final MarketApplication context = SingletonsKt.getAppContext();
        ContextCompat.startForegroundService(context, new Intent(context, UpdaterService.class)
                .putExtra(EXTRA_FORCE_CHECK, force));
    }

    /**
     * Delays the next check by one full refresh period from now.
     */
    public static void postponeCheck() {
        scheduleCheck(PreferencesHelper.getRefreshRateMinutes());
    }

    public static void scheduleCheck(long minutes) {
        final MarketApplication context = SingletonsKt.getAppContext();
        ContextCompat.startForegroundService(context, new Intent(context, UpdaterService.class)
                .putExtra(EXTRA_CHECK_RATE_MINUTES, minutes));
    }

    /**
     * One worker thread, so check runs never overlap; mCheckFuture holds the current schedule so
     * it can be cancelled.
     */
    private final ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);

    private BroadcastReceiver mScreenOnReceiver;
    private InstallInfoReceiver mInstallInfoReceiver;
    private ScheduledFuture<?> mCheckFuture;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationHelper notificationHelper = NotificationHelper.getInstance();
            startForeground(notificationHelper.getOngoingNotificationId(), notificationHelper.getOngoingNotification());
        }

        Timber.v("Creating UpdaterService");
        registerReceivers();
        // Started here so the download service runs whenever the updater is created.
        ContextCompat.startForegroundService(this, DownloadService.newIntent(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Rate requests come from scheduleCheck; any other intent, including a null one from a
        // sticky restart, counts as a check request.
        if (intent != null && intent.getExtras() != null && intent.hasExtra(EXTRA_CHECK_RATE_MINUTES)) {
            final long minutes = intent.getLongExtra(EXTRA_CHECK_RATE_MINUTES, -1);
            // Filters out the -1 default and zero, since scheduleAtFixedRate rejects a period that
            // is not positive.
            if (minutes > 0) {
                scheduleCheckInternal(minutes, minutes, false);
            }
        } else {
            final boolean force = intent != null && intent.getBooleanExtra(EXTRA_FORCE_CHECK, false);
            // A delay of 0 runs a check at once, unless scheduleCheckInternal lengthens it because
            // the last check is recent.
            scheduleCheckInternal(0, PreferencesHelper.getRefreshRateMinutes(), force);
        }

        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Timber.v("FLAGX : %s", 1);

        // Restart this service shortly after the task has been removed
        Intent selfServiceIntent = new Intent(getApplicationContext(), UpdaterService.class).setPackage(getPackageName());
        // FLAG_ONE_SHOT lets the pending intent fire once. ELAPSED_REALTIME counts from boot and
        // does not wake a sleeping device, so the restart waits until the device is awake.
        PendingIntent restartServiceIntent = PendingIntent.getService(getApplicationContext(), 1, selfServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServiceIntent
        );

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mScreenOnReceiver != null) {
            unregisterReceiver(mScreenOnReceiver);
            mScreenOnReceiver = null;
        }

        if (mInstallInfoReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mInstallInfoReceiver);
            mInstallInfoReceiver = null;
        }

        // A recreated service schedules its own checks in onStartCommand.
        mExecutor.shutdownNow();
    }

    /**
     * SCREEN_ON is only delivered to receivers registered at runtime, hence the context
     * registration. Install status travels as app-local broadcasts through LocalBroadcastManager,
     * which onDestroy also uses to unregister it.
     */
    private void registerReceivers() {
        mScreenOnReceiver = new ScreenOnReceiver();

        IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);

        registerReceiver(mScreenOnReceiver, screenOnFilter);

        IntentFilter installInfoFilter = new IntentFilter();
        installInfoFilter.addAction("install_path");
        installInfoFilter.addAction("install_failed");
        installInfoFilter.addAction("install_complete");

        mInstallInfoReceiver = new InstallInfoReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mInstallInfoReceiver, installInfoFilter);
    }

    private void scheduleCheckInternal(long initialDelayMinutes, long refreshPeriodMinutes, boolean force) {
        if (mCheckFuture != null) {
            // cancel(true) also interrupts a check that is running, and purge drops the cancelled
            // task from the executor queue.
            mCheckFuture.cancel(true);
            mExecutor.purge();
        }

        Timber.d("scheduleCheckInternal(%d, %d, %b)", initialDelayMinutes, refreshPeriodMinutes, force);

        long now = new Date().getTime();
        long lastCheck = PreferencesHelper.getLastCheckMillis();
        long refreshRateMinutes = PreferencesHelper.getRefreshRateMinutes();
        long refreshRateMillis = refreshRateMinutes * DateUtils.MINUTE_IN_MILLIS;
        // For example, with a 60-minute rate and the last check 20 minutes ago, 40 minutes remain.
        // A request with delay 0 then waits 40 minutes, while postponeCheck keeps its 60.
        // toMinutes truncates, so 40.9 minutes becomes 40.
        if (!force && lastCheck + refreshRateMillis > now) {
            Timber.d("Last check at %d, now is %d, refreshRate %d.", lastCheck, now, refreshRateMinutes);
            initialDelayMinutes = Math.max(initialDelayMinutes, TimeUnit.MILLISECONDS.toMinutes(lastCheck + refreshRateMillis - now));
        }

        Timber.d("Scheduling with values: %d; %d", initialDelayMinutes, refreshPeriodMinutes);
        // The first check runs after initialDelayMinutes and then every refreshPeriodMinutes.
        mCheckFuture = mExecutor.scheduleAtFixedRate(new UpdateCheckRunnable(this), initialDelayMinutes, refreshPeriodMinutes, TimeUnit.MINUTES);
    }
}
