/*
 * Robolectric tests for RequestPermissionActivity and for the overlay dialog shown before an
 * install. External storage access is switched through the AppOps shadow, and install permission
 * through the package manager shadow. The activity is then paused and resumed, and the main looper
 * is advanced, to imitate the user returning from system settings. Result codes, started
 * activities and started services show which way each flow went.
 */
package com.prinetix.touchpomarketplace.setup

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.idleUntil
import com.prinetix.touchpomarketplace.activity.MainActivity
import com.prinetix.touchpomarketplace.activity.RequestPermissionActivity
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.service.DownloadService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PermissionDialogsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One main looper shadow is shared by the helpers and tests for idling and for moving the
     * clock.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    init {
        // JUnit creates a new instance for each test, so external storage is added before every
        // test.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    /**
     * Grants or denies all-files access for this app's uid through AppOps.
     */
    private fun storage(granted: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)

    /**
     * Always starts with storage denied and with open_main_activity set to false, so finishing
     * must not start MainActivity.
     */
    private fun permissionScreen() = storage(false).let { Robolectric.buildActivity(RequestPermissionActivity::class.java,
        Intent(app, RequestPermissionActivity::class.java).putExtra("open_main_activity", false)).setup() }

    /**
     * Clicks a permission button and accepts the dialog it shows. It returns the action of the
     * next started activity, and the !! fails if that intent has no action.
     */
    private fun confirmDialog(activity: RequestPermissionActivity, button: Int): String {
        activity.findViewById<View>(button).performClick()
        activity.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        return shadowOf(app).nextStartedActivity.action!!
    }

    @Test
    fun permissionScreenFinishesOkOnceBothPermissionsAreGranted() {
        // The activity's root check must have stored its result first; it is then forced to false
        // so the install permission is actually required.
        rootCheckDone()
        val controller = permissionScreen()
        val activity = controller.get()
        // Each button is expected to open its own system settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, confirmDialog(activity, R.id.allow_request_installation))
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, confirmDialog(activity, R.id.allow_storage_access))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming imitates a return from settings. The 350 ms of main looper time
        // lets the work done on resume finish before the checks.
        controller.pause().resume()
        looper.idleFor(Duration.ofMillis(350))
        assertTrue(activity.findViewById<View>(R.id.request_installation_allowed).visibility == View.VISIBLE)
        // With only the install permission granted, the screen shows that permission as allowed
        // but stays open.
        assertFalse(activity.isFinishing)

        storage(true)
        controller.pause().resume()
        looper.idleFor(Duration.ofMillis(350))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Both permissions are granted, so the screen finishes OK. Because open_main_activity is
        // false, no activity is started.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun backGivesResult4AndGrantedAtStartFinishesOkOpeningMain() {
        rootCheckDone()
        val activity = permissionScreen().get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Pressing back gives result code 4.
        assertEquals(4, shadowOf(activity).resultCode)

        // With root reported and storage allowed, a screen built without extras finishes OK during
        // setup and opens MainActivity.
        PreferencesHelper.setRootAccessAvailable(true)
        storage(true)
        val granted = Robolectric.buildActivity(RequestPermissionActivity::class.java).setup().get()
        assertTrue(granted.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(granted).resultCode)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun grantFromTheRuntimeDialogAndTheResumeAfterItOpenMainOnce() {
        rootCheckDone()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The screen is built while storage is denied, and storage is granted before the runtime
        // permission result arrives.
        val controller = storage(false).let { Robolectric.buildActivity(RequestPermissionActivity::class.java).setup() }
        storage(true)
        controller.get().onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        controller.pause().resume()
        looper.idleFor(Duration.ofMillis(350))

        assertTrue(controller.get().isFinishing)
        // The permission result and the following resume both see every permission granted, yet
        // MainActivity must be started exactly once.
        assertEquals(1, generateSequence { shadowOf(app).nextStartedActivity }
            .count { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun overlayDialogNoInstallsThePackageOfItsData() {
        // Terms, installs and storage are all cleared here, so MainActivity opens straight to the
        // home list.
        PreferencesHelper.setPrefRequireTosAgreement(false)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        storage(true)
        MarketItem.updateDatabase(listOf(MarketItem().apply { id = "com.example.pos"; name = "POS"; versionCode = 1 }), hashMapOf())
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.available_apps_list)
        // Waits until the single seeded item is shown as a row.
        idleUntil { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.install_button).performClick()

        val dialog = activity.shownDialog()
        // The neutral button is expected to carry the "don't install" label.
        assertEquals(app.getString(R.string.dialog_overlay_not_allowed_dont_install),
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).text.toString())
        // Pressing the negative button should still start the install: a simple download of this
        // package.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil {
            // Each poll drains the started services until a matching download intent is found.
            generateSequence { shadowOf(app).nextStartedService }.any {
                it.action == DownloadService.ACTION_SIMPLE_DOWNLOAD && it.getStringExtra(DownloadService.EXTRA_PACKAGE) == "com.example.pos"
            }
        }
        assertTrue(MarketItem.getItem("com.example.pos").inProgress)
    }
}
