/*
 * Takes a delayed-start request, works out which package to launch, and schedules a one-shot timer
 * that launches it later. onCreate checks the request, schedules the wake-up only for the
 * delayed-start action, and always finishes straight away. The timer and its task are held in
 * companion fields, so they outlive the activity and are shared by every request. When the task
 * runs, it tries a VIEW intent for the restart URI inside the target package, falls back to that
 * package's launch intent, and then cancels the shared timer.
 */
package com.prinetix.touchpomarketplace.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.prinetix.touchpomarketplace.appContext
import timber.log.Timber
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Schedules a delayed launch of the calling (or requested) package, either through a restart URI
 * or through the package's launch intent.
 */
class DelayedApplicationStartActivity : BaseActivity() {

    companion object {
        private const val ACTION_DELAYED_START = "com.prinetix.touchpomarketplace.action.DELAYED_APPLICATION_START"

        private const val EXTRA_PACKAGE_TO_START = "package_to_start"
        private const val EXTRA_RESTART_TIMESTAMP = "timestamp_of_restart"
        private const val EXTRA_RESTART_URI = "restart_uri"

        private var wakeUpTimer: Timer? = null
        private var wakeUpTask: TimerTask? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Timber.v("Incoming request %s %s %s", intent?.action, Date(), intent?.getStringExtra(EXTRA_PACKAGE_TO_START))
        // The calling package, which is only set when the activity is started for a result, takes
        // precedence over the package-name extra.
        val packageName = callingPackage ?: intent?.getStringExtra(EXTRA_PACKAGE_TO_START)

        if (packageName == null) {
            Timber.e("Missing packagename")
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // The activity finishes in every case; RESULT_OK is set only for the delayed-start action.
        when (intent.action) {
            ACTION_DELAYED_START -> {
                scheduleAppWakeup(intent, packageName)
                setResult(RESULT_OK)
            }
            else -> setResult(RESULT_CANCELED)
        }
        finish()
    }

    private fun scheduleAppWakeup(intent: Intent, packageName: String) {
        // The wake-up is one minute after the later of now and the requested timestamp. For
        // example, a missing timestamp (0) gives now+60s, and a timestamp of now+5min gives
        // now+6min. The delay computed below is therefore at least about a minute.
        val wakeup = intent.getLongExtra(EXTRA_RESTART_TIMESTAMP, 0)
            .coerceAtLeast(System.currentTimeMillis()) + TimeUnit.MINUTES.toMillis(1)
        val wakeUpUri = intent.getParcelableExtra<Uri>(EXTRA_RESTART_URI)

        // Cancelling the previous task and timer means a new request replaces a pending one, so
        // only the latest request fires.
        wakeUpTask?.cancel()
        wakeUpTimer?.cancel()

        wakeUpTimer = Timer().apply {
            wakeUpTask = DelayedAppStartTimerTask(restartAppUri = wakeUpUri, packageName = packageName).also {
                schedule(it, wakeup - System.currentTimeMillis())
            }
        }
    }

    /**
     * Runs on the Timer's background thread and uses appContext, because the activity that
     * scheduled it has already finished.
     */
    private class DelayedAppStartTimerTask(
        val restartAppUri: Uri?,
        val packageName: String
    ) : TimerTask() {
        override fun run() {
            // Prefer the restart URI if something can handle it, otherwise fall back to the launch intent
            val startIntent =
                restartAppUri
                    ?.let {
                        val startIntent = Intent(Intent.ACTION_VIEW, it).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // A null result means no activity in the target package handles the URI,
                        // so the let block yields null and the launch intent is used instead.
                        if (appContext.packageManager.resolveActivity(startIntent, 0) != null) {
                            return@let startIntent
                        }
                        return@let null
                    }
                    ?: appContext.packageManager.getLaunchIntentForPackage(packageName)
            startIntent?.let {
                Timber.v("Delayed starting activity for package %s", packageName)
                appContext.startActivity(it)
            } ?: Timber.v("Couldn't prepare launch intent for package %s", packageName)

            // Stops the timer's thread once the single run is done and clears the shared
            // reference.
            wakeUpTimer?.cancel()
            wakeUpTimer = null
        }
    }

}
