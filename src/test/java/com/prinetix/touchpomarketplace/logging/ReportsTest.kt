/*
 * Robolectric tests checking that crash reports and analytics follow the terms-of-service flag in
 * PreferencesHelper. The first test records two Bugsnag events through an error callback, one sent
 * before and one after the agreement requirement is cleared, and compares their "setup" metadata.
 * The second test reads "Analytics" lines from ShadowLog while moving the main looper clock, which
 * checks both the collection gate and the repeat filter.
 */
package com.prinetix.touchpomarketplace.logging

import android.os.Looper
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Event
import com.bugsnag.android.OnErrorCallback
import com.prinetix.touchpomarketplace.helper.Analytics
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @Test
    fun notifiedEventsCarrySetupMetadataWithIdsOnlyOnceTermsAreAgreed() {
        val events = mutableListOf<Event>()
        // Returning false from an OnErrorCallback discards the event, so each event is only
        // recorded here and never delivered.
        val capture = OnErrorCallback { events += it; false }
        Bugsnag.addOnError(capture)
        PreferencesHelper.setAppGroup("support")
        try {
            Bugsnag.notify(IllegalStateException("terms required"))
            PreferencesHelper.setPrefRequireTosAgreement(false)
            Bugsnag.notify(IllegalStateException("terms agreed"))
        } finally {
            // Removing the callback in finally stops it from catching events in later tests, even
            // when a notify call throws.
            Bugsnag.removeOnError(capture)
        }
        // The destructuring expects the events in notify order; fewer than two events throws, and
        // extra events are ignored.
        val (required, agreed) = events.map { it.getMetadata("setup")!! }
        assertFalse(required.containsKey("cloudId") || required.containsKey("branchId"))
        assertEquals(setOf("appGroup", "refreshRate", "lastUpdate", "root", "lowStorage"), required.keys)
        assertEquals(0L, agreed["cloudId"])
        assertEquals(0L, agreed["branchId"])
        assertEquals("support", agreed["appGroup"])
    }

    /**
     * Keeps only messages starting with "Event " and takes the second space-separated word, so
     * "Event click_install" yields "click_install".
     */
    private fun loggedEvents() = ShadowLog.getLogsForTag("Analytics").map { it.msg }
        .filter { it.startsWith("Event ") }.map { it.split(" ")[1] }

    @Test
    fun analyticsCollectsNothingWhileTermsAreRequiredAndDropsRepeatsWithin200ms() {
        val clock = shadowOf(Looper.getMainLooper())
        Analytics.logEvent(Analytics.Event.OPEN_SETTINGS)
        assertEquals(emptyList<String>(), loggedEvents())

        PreferencesHelper.setPrefRequireTosAgreement(false)
        Analytics.logEvent(Analytics.Event.CLICK_INSTALL)
        // Trace: CLICK_INSTALL at 0 ms is logged, the repeat at 150 ms is dropped, NAVIGATION_HOME
        // is a different event and is logged, and CLICK_INSTALL at 200 ms is logged. So the window
        // counts from the last logged click, not from the dropped one, and exactly 200 ms no
        // longer counts as a repeat.
        clock.idleFor(Duration.ofMillis(150))
        Analytics.logEvent(Analytics.Event.CLICK_INSTALL)
        Analytics.logEvent(Analytics.Event.NAVIGATION_HOME)
        clock.idleFor(Duration.ofMillis(50))
        Analytics.logEvent(Analytics.Event.CLICK_INSTALL)
        assertEquals(listOf("click_install", "navigation_home", "click_install"), loggedEvents())
    }
}
