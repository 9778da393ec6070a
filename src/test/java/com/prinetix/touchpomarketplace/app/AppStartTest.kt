/*
 * Checks what MarketApplication.onCreate does with the stored preferences: which services it
 * starts, whether the terms agreement stays required, when a "support" app group is cleared, when
 * screen-on starts an update check and how auto-time is toggled. Each test sets PreferencesHelper
 * values, calls app.onCreate() again to rerun start-up against them, then reads the preferences or
 * what the shadow application recorded.
 */
package com.prinetix.touchpomarketplace.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.database.ContentObserver
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.service.DownloadService
import com.prinetix.touchpomarketplace.service.InstallService
import com.prinetix.touchpomarketplace.service.UpdaterService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as com.prinetix.touchpomarketplace.MarketApplication

    /**
     * Reading nextStartedService pops an entry, and generateSequence stops at the first null, so
     * each call returns only the services started since the last call and leaves the queue empty.
     */
    private fun startedServices() =
        generateSequence { shadowOf(app).nextStartedService?.component?.className }.toList()

    @Test
    fun startStartsServicesAndDecidesTermsOnce() {
        // These first checks see the onCreate that Robolectric ran on fresh preferences before the
        // test body: the download and install services start in this order, the agreement is
        // required, and time sync is neither supported nor allowed.
        assertEquals(listOf(DownloadService::class.java.name, InstallService::class.java.name), startedServices())
        assertTrue(PreferencesHelper.getRequireTosAgreement())
        assertFalse(PreferencesHelper.isTimeSyncSupported() || PreferencesHelper.isTimeSyncAllowed())

        // With the agreement off and the new DM update marked handled, a second onCreate keeps the
        // agreement off and also starts UpdaterService.
        PreferencesHelper.setPrefRequireTosAgreement(false)
        PreferencesHelper.setNewDmUpdateHandled(true)
        app.onCreate()
        assertFalse(PreferencesHelper.getRequireTosAgreement())
        assertTrue(UpdaterService::class.java.name in startedServices())

        // Clearing brings back the defaults; with the com.prinetix.touchpoinstall package
        // installed, onCreate still leaves the agreement off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.prinetix.touchpoinstall" })
        app.onCreate()
        assertFalse(PreferencesHelper.getRequireTosAgreement())
    }

    @Test
    fun supportGroupClearedTwoHoursAfterItWasSet() {
        val now = System.currentTimeMillis()
        PreferencesHelper.setAppGroup("support")
        // 121 minutes is past the two hours, so onCreate clears the group at once.
        PreferencesHelper.setSupportChannelSetTime(now - Duration.ofMinutes(121).toMillis())
        app.onCreate()
        assertNull(PreferencesHelper.getAppGroup())

        PreferencesHelper.setAppGroup("support")
        // Set 30 minutes ago, 90 minutes remain: the group is still there after 89 minutes of
        // main-looper time and gone after 2 more (91 in all).
        PreferencesHelper.setSupportChannelSetTime(now - Duration.ofMinutes(30).toMillis())
        app.onCreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(89))
        assertEquals("support", PreferencesHelper.getAppGroup())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertNull(PreferencesHelper.getAppGroup())
    }

    @Test
    fun screenOnChecksOnlyAfterRefreshPeriod() {
        Robolectric.buildService(UpdaterService::class.java).create()
        // Drains whatever creating the service started, so the checks below see only the screen-on
        // effect.
        startedServices()
        PreferencesHelper.setLastCheckMillis(System.currentTimeMillis() - Duration.ofMinutes(29).toMillis())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        // 29 minutes since the last check is too soon and starts nothing, while 31 minutes starts
        // UpdaterService: the threshold lies between them.
        assertEquals(emptyList<String>(), startedServices())

        PreferencesHelper.setLastCheckMillis(System.currentTimeMillis() - Duration.ofMinutes(31).toMillis())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(UpdaterService::class.java.name), startedServices())
    }

    @Test
    fun timeSyncTogglesAutoTimeWhenSupportedAndAllowed() {
        val resolver = app.contentResolver
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1)
        PreferencesHelper.setTimeSyncAllowed(true)
        // The observer may be called off the test thread, so the list must tolerate concurrent
        // writes.
        val seen = java.util.concurrent.CopyOnWriteArrayList<Int>()
        resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.AUTO_TIME), false,
            object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    seen += Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME)
                }
            })
        app.onCreate()
        val deadline = System.currentTimeMillis() + 20_000
        // The toggle runs in the background, so this polls for up to 20 s until two changes are
        // seen.
        while (seen.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The first app creation's own run may still be queued on the shared executor and toggle again.
        assertEquals(listOf(0, 1), seen.take(2))
        assertTrue(PreferencesHelper.isTimeSyncSupported())
    }
}
