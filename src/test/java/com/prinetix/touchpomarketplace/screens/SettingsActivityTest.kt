/*
 * Robolectric tests for SettingsActivity and its SettingsFragment: which preferences are listed,
 * how the refresh rate is validated and rescheduled, the database backup flow, and the
 * set-app-group action, which finishes at once. openSettings builds the activity with an explicit
 * intent and returns it together with the fragment's preference screen. The tests then call the
 * preference listeners directly instead of clicking rows.
 */
package com.prinetix.touchpomarketplace.screens

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.preference.PreferenceScreen
import android.provider.Settings
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.activity.SettingsActivity
import com.prinetix.touchpomarketplace.idleUntil
import com.prinetix.touchpomarketplace.data.marketItem
import com.prinetix.touchpomarketplace.fragment.SettingsFragment
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.service.UpdaterService
import java.io.File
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * With no action, the intent names SettingsActivity directly. With an action, it is resolved
     * through the package manager, so the manifest's intent filter for that action is exercised.
     * The !! fails when no activity resolves.
     */
    private fun intent(action: String? = null) = Intent(action).setPackage(app.packageName).also { intent ->
        if (action == null) intent.setClass(app, SettingsActivity::class.java)
        else intent.component = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.let { ComponentName(it.packageName, it.name) }
    }

    /**
     * The fragment is looked up in android.R.id.content. The cast fails if something else is
     * placed there.
     */
    private fun openSettings(): Pair<SettingsActivity, PreferenceScreen> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent()).setup().get()
        return activity to (activity.fragmentManager.findFragmentById(android.R.id.content) as SettingsFragment).preferenceScreen
    }

    @Test
    fun showsItsPreferencesAndNewRefreshRateReschedulesTheCheck() {
        PreferencesHelper.setAppGroup("testing")
        PreferencesHelper.setIgnoredAppsEnabled(true)
        val screen = openSettings().second

        // The expected list includes appGroup and ignored_apps, and this test sets an app group
        // and enables ignored apps just before opening the screen.
        assertEquals(listOf("apkLocation", "appGroup", "pref_refresh_rate", "pref_downloads_retention_period", "ignored_apps",
            "pref_time_sync", "pref_extensive_error_messages", "pref_remove_downloaded_files", "pref_database_backup"),
            (0 until screen.preferenceCount).map { screen.getPreference(it).key })

        val rate = screen.findPreference("pref_refresh_rate")
        // Clearing earlier starts means only a service started by the change below can be seen.
        shadowOf(app).clearStartedServices()
        // An empty value is rejected and must not restart the updater.
        assertFalse(rate.onPreferenceChangeListener.onPreferenceChange(rate, ""))
        assertNull(shadowOf(app).nextStartedService)
        // Trace: "45" is accepted, UpdaterService is started with 45 as a long extra_check_rate,
        // and the summary is formatted with 45.
        assertTrue(rate.onPreferenceChangeListener.onPreferenceChange(rate, "45"))
        val started = shadowOf(app).nextStartedService
        assertEquals(UpdaterService::class.java.name, started.component!!.className)
        assertEquals(45L, started.getLongExtra("extra_check_rate", -1))
        assertEquals(app.getString(R.string.settings_refresh_rate_summary, 45L), rate.summary)
    }

    @Test
    fun databaseBackupWritesACopyThatOpensAsTheDatabase() {
        marketItem("app.a", 1, "Alpha").save()
        ShadowEnvironment.addExternalDir("sdcard")
        val (activity, screen) = openSettings()
        val backup = screen.findPreference("pref_database_backup")
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_IGNORED denies all-files access, so the first click should send the user to the
        // system permission screen instead of writing.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)

        backup.onPreferenceClickListener.onPreferenceClick(backup)
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)

        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        backup.onPreferenceClickListener.onPreferenceClick(backup)
        // The backup is awaited through its success toast rather than a fixed delay.
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.success) }

        // The copy is expected in the external storage root, named after the package with a .db
        // suffix.
        val copy = File(Environment.getExternalStorageDirectory(), app.packageName + ".db")
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT name FROM MarketItems WHERE id = ?", arrayOf("app.a")).use {
                assertTrue(it.moveToFirst())
                assertEquals("Alpha", it.getString(0))
            }
        }
    }

    @Test
    fun setAppGroupStoresTheGroupAndEndsOk() {
        // Only create() runs: with this action and an APP_GROUP extra, the activity is expected to
        // store the group and finish during onCreate.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java,
            intent(SettingsActivity.ACTION_SET_APP_GROUP).putExtra(SettingsActivity.APP_GROUP, "support")).create().get()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("support", PreferencesHelper.getAppGroup())
        // No settings fragment is attached on this path.
        assertNull(activity.fragmentManager.findFragmentById(android.R.id.content))
    }
}
