/*
 * Clears the "support" app group a set time after it is chosen. While the process lives, a
 * main-looper handler does the clearing. Across restarts, a stored selection time is compared at
 * app start instead. scheduleSupportChannelRemoval records that time and restarts the countdown.
 * clearSupportChannelOnAppStart either clears the group at once or posts the same removal for the
 * time that remains.
 */
package com.prinetix.touchpomarketplace.helper

import android.os.Handler
import android.os.Looper
import timber.log.Timber

object AppChannelHelper {
    const val SUPPORT_CHANNEL_NAME = "support"
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, held as an Int and widened to Long when posted.
     */
    const val SUPPORT_CHANNEL_REMOVAL_DELAY = 2 * 60 * 60 * 1000 // 2 hours

    // One handler, so a new selection can take back the removal still waiting from an earlier one.
    private val handler = Handler(Looper.getMainLooper())

    private val supportChannelRemovalRunnable = Runnable {
        // Exceptions from reading or writing preferences are swallowed, so the removal cannot
        // crash the main thread.
        runCatching {
            // The group is cleared only if it is still "support"; a group chosen meanwhile is left
            // as it is.
            if ("support" == PreferencesHelper.getAppGroup()) {
                Timber.d("Clearing support channel")
                PreferencesHelper.setAppGroup(null)
            }
        }
    }

    fun scheduleSupportChannelRemoval() {
        // The time is stored before posting, so a restart inside the window can resume the
        // countdown.
        PreferencesHelper.setSupportChannelSetTime(System.currentTimeMillis())
        // Dropping the pending removal makes a repeated selection start a fresh two-hour window
        // instead of keeping the earlier deadline.
        handler.removeCallbacks(supportChannelRemovalRunnable)
        handler.postDelayed(supportChannelRemovalRunnable, SUPPORT_CHANNEL_REMOVAL_DELAY.toLong())
    }

    fun clearSupportChannelOnAppStart() {
        runCatching {
            if ("support" == PreferencesHelper.getAppGroup()) {
                val elapsedSinceSet = System.currentTimeMillis() - PreferencesHelper.getSupportChannelSetTime()
                // For example, set 30 minutes ago gives an elapsed 1,800,000 ms, which is not over
                // 7,200,000, so removal is posted in 5,400,000 ms.
                if (elapsedSinceSet > SUPPORT_CHANNEL_REMOVAL_DELAY) {
                    Timber.d("Clearing support channel")
                    PreferencesHelper.setAppGroup(null)
                } else {
                    handler.postDelayed(supportChannelRemovalRunnable, SUPPORT_CHANNEL_REMOVAL_DELAY.toLong() - elapsedSinceSet)
                }
            }
        }
    }
}
