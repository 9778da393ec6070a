/*
 * Robolectric tests driving MainActivity's home, installed and messages screens, plus the row
 * binding of the two package list adapters. Each test seeds state through
 * MarketItem.updateDatabase, the shadow package manager or saved Message rows. It then opens the
 * activity with launchMain and reads the displayed rows through rows, which polls a RecyclerView
 * until enough children exist. Assertions compare the rows' text and visibility, the services or
 * activities that were started, and toasts.
 */
package com.prinetix.touchpomarketplace.screens

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.activity.MainActivity
import com.prinetix.touchpomarketplace.adapter.HomePackagesAdapter
import com.prinetix.touchpomarketplace.adapter.NotificationPackagesAdapter
import com.prinetix.touchpomarketplace.idleUntil
import com.prinetix.touchpomarketplace.data.marketItem
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.model.Message
import com.prinetix.touchpomarketplace.service.UpdaterService
import java.io.IOException
import java.util.Date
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class MainScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Before building the activity, this clears the terms requirement, allows package installs and
     * adds external storage, so MainActivity can stay open instead of finishing during setup. When
     * menuId is given, it also switches to that screen as if the navigation item had been tapped.
     */
    private fun launchMain(menuId: Int? = null): MainActivity {
        PreferencesHelper.setPrefRequireTosAgreement(false)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ShadowEnvironment.addExternalDir("sdcard")
        // The launcher intent is resolved through the package manager, so whichever activity the
        // manifest marks as launcher is started. The !! throws when no activity resolves.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            launch.setComponent(app.packageManager.resolveActivity(launch, 0)!!.activityInfo.let { ComponentName(it.packageName, it.name) }))
            .setup().get()
        // If the activity finished during setup, there would be no screen left to inspect, so this
        // fails early.
        assertFalse(activity.isFinishing)
        menuId?.let { activity.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(it, 0) }
        return activity
    }

    /**
     * Polls with idleUntil until at least count child views pass keep. It returns the last
     * snapshot, which can hold more rows than count. A missing list reads as an empty list rather
     * than null.
     */
    private fun rows(activity: MainActivity, listId: Int, count: Int, keep: (View) -> Boolean = { true }): List<View> {
        var rows = listOf<View>()
        idleUntil {
            rows = activity.findViewById<RecyclerView>(listId)?.children?.filter(keep)?.toList().orEmpty()
            rows.size >= count
        }
        return rows
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun homeListsSavedItemsWithTheirButtons() {
        // Trace: app.old is listed at 2 against 1 in the map, so it should show Update.
        // app.current matches at 1, so it should show the installed label. app.new has no map
        // entry, so it should show Install.
        MarketItem.updateDatabase(listOf(marketItem("app.new", 1, "New"), marketItem("app.old", 2, "Old"), marketItem("app.current", 1, "Current")),
            hashMapOf("app.old" to 1, "app.current" to 1))

        val rows = rows(launchMain(), R.id.available_apps_list, 3).map { row ->
            val button = row.findViewById<TextView>(R.id.install_button)
            listOf(row.text(R.id.name), if (button.isVisible) button.text.toString() else null, row.findViewById<View>(R.id.installed_label).isVisible)
        }

        // The expected order differs from the insertion order: the update comes first, then the
        // installed item, then the item that is not installed. A null button text means the button
        // is hidden.
        assertEquals(listOf(listOf("Old", "Update", false), listOf("Current", null, true), listOf("New", "Install", false)), rows)
    }

    @Test
    fun homeRefreshChecksNowAndUpdateFinishedStopsSpinnerWithErrorToast() {
        val activity = launchMain()
        val refresher = activity.findViewById<SwipeRefreshLayout>(R.id.refresher)
        // Running the main looper lets the activity start its first check before the started
        // services are drained.
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every started service and keeps the last UpdaterService start. last throws when
        // there is none.
        val check = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == UpdaterService::class.java.name }
        assertTrue(check.getBooleanExtra("extra_force_check", false))
        assertTrue(refresher.isRefreshing)

        // A finished broadcast that carries an error should stop the spinner and show the failure
        // toast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("data_update_finished").putExtra("data_update_error", IOException("down")))
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(refresher.isRefreshing)
        assertEquals(app.getString(R.string.error_data_update_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun installedHidesUninstallForSystemAndNonRemovableApps() {
        // Three packages: a plain user app, one with FLAG_SYSTEM, and one whose catalog entry
        // disables removal.
        listOf(Triple("com.example.user", "Alpha", 0), Triple("com.example.system", "Beta", ApplicationInfo.FLAG_SYSTEM),
            Triple("com.example.locked", "Gamma", 0)).forEach { (name, label, flags) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                versionName = "1"
                applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags; nonLocalizedLabel = label }
            })
        }
        MarketItem.updateDatabase(listOf(marketItem("com.example.locked", 1).apply { disableRemoval = true }), hashMapOf())

        // Only rows whose package name starts with com.example are kept, so other installed
        // packages, such as the app itself, don't affect the count.
        val rows = rows(launchMain(R.id.navigation_installed), R.id.installed_apps_list, 3) { it.text(R.id.package_name).startsWith("com.example") }
            .map { it.text(R.id.name) to it.findViewById<View>(R.id.uninstall).isVisible }

        // Only Alpha keeps its uninstall button. The system flag hides it for Beta, and
        // disableRemoval hides it for Gamma.
        assertEquals(listOf("Alpha" to true, "Beta" to false, "Gamma" to false), rows)
    }

    @Test
    fun messagesListsDisplayedNewestFirstAndButtonsOpenTheirUris() {
        // Each triple is (id, displayed, display time in ms). Message 3 is not displayed, so only
        // two rows are expected.
        listOf(Triple(1L, true, 1000L), Triple(2L, true, 2000L), Triple(3L, false, 3000L)).forEach { (id, shown, at) ->
            Message().apply {
                messageId = id
                title = "m$id"
                displayed = shown
                displayDate = Date(at)
                // Message 1 gets a URI scheme that no app handles. The others get https links.
                val uri = if (id == 1L) "nothing-opens://1" else "https://example.com/$id"
                data = """{"btn_positive_text":"Open","btn_positive_uri":"$uri"}"""
            }.save()
        }
        val activity = launchMain(R.id.navigation_messages)

        val rows = rows(activity, R.id.list, 2)
        // Newest display date first: m2 at 2000 ms comes before m1 at 1000 ms.
        assertEquals(listOf("m2", "m1"), rows.map { it.text(R.id.title) })

        rows[0].findViewById<View>(R.id.positive_button).performClick()
        assertEquals("https://example.com/2", shadowOf(activity).nextStartedActivity.dataString)
        // A link that no installed app opens does nothing.
        shadowOf(app).checkActivities(true)
        rows[1].findViewById<View>(R.id.positive_button).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun rowsReboundToItemsWithoutIconShowThePlaceholder() {
        // The theme wrapper lets the row layouts resolve the app's theme attributes when they are
        // inflated outside an activity.
        val parent = FrameLayout(ContextThemeWrapper(app, R.style.MarketTheme))
        // The callbacks are no-ops because only binding is exercised.
        val home = HomePackagesAdapter(object : HomePackagesAdapter.Callbacks {
            override fun onInstallClicked(packageToInstall: String) {}
            override fun onItemClicked(packageClicked: String) {}
            override fun onItemLongClicked(packageLongClicked: String) {}
        }).onCreateViewHolder(parent, 0)
        val updates = NotificationPackagesAdapter {}.onCreateViewHolder(parent, 0)
        // android.resource URI that points at a drawable bundled with the app, so the icon loads
        // without network access.
        val withIcon = marketItem("app.icon", 1).apply { icon = "android.resource://${app.packageName}/${R.drawable.ic_notification_white_36dp}" }

        // Both view holders go through the same sequence: bind an item with an icon, then rebind
        // the same view to one without.
        listOf(home.itemView to home::bind, updates.itemView to updates::bind).forEach { (row, bind) ->
            val icon = row.findViewById<ImageView>(R.id.icon)
            bind(withIcon)
            // The 36dp drawable measures 36 px at Robolectric's default density, so this waits
            // until the loaded icon is actually set.
            idleUntil { icon.drawable?.intrinsicWidth == 36 }
            bind(marketItem("app.plain", 1))
            // Rebinding must replace the previous row's icon with the placeholder rather than
            // leave the stale drawable.
            assertEquals(R.drawable.ic_app_placeholder, shadowOf(icon.drawable).createdFromResId)
        }
    }
}
