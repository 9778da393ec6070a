package com.prinetix.touchpomarketplace.helper

import android.os.Handler
import timber.log.Timber

object AppChannelHelper {
    const val SUPPORT_CHANNEL_NAME = "support"
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    const val SUPPORT_CHANNEL_REMOVAL_DELAY = 2 * 60 * 60 * 1000 // 2 hours

    private val supportChannelRemovalRunnable = Runnable {
        runCatching {
            if ("support" == appGroup) {
                Timber.d("Clearing support channel")
                appGroup = null
            }
        }
    }

    fun scheduleSupportChannelRemoval() {
        supportChannelSetTime = System.currentTimeMillis()
        // The set time is recorded so clearSupportChannelOnAppStart can resume the countdown after
        // a restart.
        Handler().postDelayed(supportChannelRemovalRunnable, SUPPORT_CHANNEL_REMOVAL_DELAY.toLong())
    }

    fun clearSupportChannelOnAppStart() {
        runCatching {
            if ("support" == appGroup) {
                // This is the time elapsed since the group was set. For example, set 30 minutes
                // ago leaves 90 minutes before removal.
                val timeToDelay = System.currentTimeMillis() - supportChannelSetTime
                if (timeToDelay > SUPPORT_CHANNEL_REMOVAL_DELAY) {
                    Timber.d("Clearing support channel")
                    appGroup = null
                } else {
                    Handler().postDelayed(supportChannelRemovalRunnable, SUPPORT_CHANNEL_REMOVAL_DELAY.toLong() - timeToDelay)
                }
            }
        }
    }
}
