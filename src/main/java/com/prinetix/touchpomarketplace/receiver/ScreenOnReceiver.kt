/*
 * On each screen-on broadcast, starts an immediate UpdaterService check once the configured
 * refresh interval has passed since the last recorded check. Android delivers ACTION_SCREEN_ON
 * only to receivers registered at runtime.
 */
package com.prinetix.touchpomarketplace.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.service.UpdaterService
import java.util.Date
import timber.log.Timber

class ScreenOnReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if(intent != null && Intent.ACTION_SCREEN_ON == intent.action) {
            val currentTime = Date().time
            val refreshMillis = PreferencesHelper.getRefreshRateMinutes() * DateUtils.MINUTE_IN_MILLIS
            val lastCheckMillis = PreferencesHelper.getLastCheckMillis()
            // Example: a 30-minute rate gives 1,800,000 ms. With the last check at 5,000,000 ms, a
            // check starts at or after 6,800,000 ms. A rate of zero triggers on every screen-on
            // not earlier than the last check.
            if(currentTime >= lastCheckMillis + refreshMillis) {
                Timber.i("Screen on: currentTime: %s; refreshMillis: %s; lastCheck: %s", currentTime, refreshMillis, lastCheckMillis)
                UpdaterService.checkNow()
            }

        }
    }

}
