package com.prinetix.touchpomarketplace.helper

import android.os.Build
import android.provider.Settings
import com.prinetix.touchpomarketplace.appContext
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import timber.log.Timber

object TimeSyncHelper {
    const val DELAY_CHECK_MINUTES: Long = 15

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    private val timeFixRunnable = Runnable { checkAndUpdateTime() }

    /**
     * Starts time synchronization.
     * Schedules a periodic task that forces a time sync every [DELAY_CHECK_MINUTES] minutes.
     */
    fun startTimeSync() {
        // The initial delay of 0 runs the first check at once. On this single thread with fixed
        // rate, runs never overlap: a slow run delays the next one.
        executor.scheduleAtFixedRate(timeFixRunnable, 0, DELAY_CHECK_MINUTES, TimeUnit.MINUTES)
    }

    /**
     * Forces a time sync by turning the automatic time setting off and back on.
     * On failure, time sync is marked as unsupported.
     */
    private fun checkAndUpdateTime() = runCatching {
        if (PreferencesHelper.isTimeSyncSupported() && PreferencesHelper.isTimeSyncAllowed()) {
            val contentResolver = appContext.contentResolver
            Settings.Global.putInt(contentResolver, Settings.Global.AUTO_TIME, 0)
            Timber.v("Wrote settings to false")
            // AUTO_TIME stays off for one second before it is turned back on. This sleep blocks
            // the only executor thread.
            Thread.sleep(1000)
            Settings.Global.putInt(contentResolver, Settings.Global.AUTO_TIME, 1)
            Timber.v("Wrote settings to true")
        } else {
            Timber.v("Time sync is not supported or not enabled in settings")
        }
    }.onFailure {
        Timber.e(it)
        // Later runs check isTimeSyncSupported first, so any exception stops all further toggling.
        PreferencesHelper.setTimeSyncSupported(false)
    }

    /**
     * Check if current platform supports time synchronization.
     * @return true when synchronization is supported, false otherwise.
     */
    fun checkTimeSyncSupport(): Boolean = runCatching {
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 -> false
            else -> {
                val contentResolver = appContext.contentResolver
                // This writes back the value already stored, so nothing changes. Success only
                // shows that this app may write global settings. An exception, such as a missing
                // AUTO_TIME entry, yields false.
                Settings.Global.putInt(
                    contentResolver,
                    Settings.Global.AUTO_TIME,
                    Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME)
                )

                true
            }
        }
    }.getOrDefault(false)
}
