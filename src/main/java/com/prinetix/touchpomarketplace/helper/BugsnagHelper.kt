/*
 * Starts Bugsnag error reporting from the manifest configuration, with reporting enabled only for
 * the "production" release stage. It then registers a callback that attaches a "setup" metadata
 * section to each event, built from current preferences. The callback reads those values when each
 * event is raised, so the report reflects the state at that moment.
 */
package com.prinetix.touchpomarketplace.helper

import android.content.Context
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bugsnag.android.Event
import com.prinetix.touchpomarketplace.branchId
import com.prinetix.touchpomarketplace.cloudId
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BugsnagHelper {
    fun start(context: Context) {
        val config = Configuration.load(context)
        // Events raised in any other release stage are not sent.
        config.enabledReleaseStages = setOf("production")
        config.autoDetectErrors = true
        Bugsnag.start(context, config)
        // The callback returns true, so each event is still delivered after its metadata is added.
        Bugsnag.addOnError(this::addSetupMetadata)
        // The existing user id and email are kept, and the name is replaced with the
        // identification string.
        Bugsnag.getUser().run {
            Bugsnag.setUser(id, email, ExternalPreferencesHelper.userIdentification)
        }
    }

    private fun addSetupMetadata(event: Event): Boolean {
        // Cloud and branch ids are added only when no terms agreement is required.
        if (!PreferencesHelper.getRequireTosAgreement()) {
            event.addMetadata("setup", "cloudId", cloudId)
            event.addMetadata("setup", "branchId", branchId)
        }
        event.addMetadata("setup", "appGroup", PreferencesHelper.getAppGroup())
        event.addMetadata("setup", "refreshRate", PreferencesHelper.getRefreshRateMinutes())
        event.addMetadata(
            "setup", "lastUpdate",
            SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(Date(PreferencesHelper.getLastUpdate()))
        )
        event.addMetadata("setup", "root", PreferencesHelper.isRootAccessAvailable())
        event.addMetadata("setup", "lowStorage", PreferencesHelper.hasLowStorage())
        return true
    }
}
