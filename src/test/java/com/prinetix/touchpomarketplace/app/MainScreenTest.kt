/*
 * Checks MainActivity: it hands over to the terms screen while agreement is required, and once
 * that is off it shows the home screen, its drawer swaps fragments and About shows the version and
 * IDs. ExternalPrefs is registered under the global preferences authority, and its rows are the
 * branch and cloud IDs that the About dialog is expected to show.
 */
package com.prinetix.touchpomarketplace.app

import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.activity.MainActivity
import com.prinetix.touchpomarketplace.activity.TosAgreementActivity
import com.prinetix.touchpomarketplace.fragment.HomeFragment
import com.prinetix.touchpomarketplace.fragment.InstalledAppsFragment
import com.prinetix.touchpomarketplace.fragment.MessagesFragment
import com.prinetix.touchpomarketplace.helper.AppInfoHelper
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)

    class ExternalPrefs : ContentProvider() {
        override fun onCreate() = true
        // Projection, selection and sort order are ignored; every query returns the same two rows.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("key", "value")).apply {
                addRow(arrayOf("syncUniquePOSPref", 42L))
                addRow(arrayOf("syncCloudAccountPref", 7L))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun redirectsToTermsWhileAgreementIsRequired() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        // With the default preferences the agreement is required, so create finishes the activity
        // and starts TosAgreementActivity.
        assertTrue(activity.isFinishing)
        assertEquals(TosAgreementActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun drawerOpensScreensAndAboutShowsIds() {
        PreferencesHelper.setPrefRequireTosAgreement(false)
        // Grants the install and storage permissions and adds an external directory, so no terms
        // or permission screen takes over, and installs com.prinetix.android and registers the
        // provider before MainActivity starts.
        shadowOf(app).grantPermissions("android.permission.INSTALL_PACKAGES", "android.permission.MANAGE_EXTERNAL_STORAGE")
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.prinetix.android" })
        ShadowContentResolver.registerProviderInternal("com.prinetix.provider.global.preferences", ExternalPrefs())

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val menu = activity.findViewById<NavigationView>(R.id.navigation).menu
        // Performs a drawer item, advances the main looper 300 ms so the fragment change
        // completes, and returns the class now in the container.
        fun open(id: Int) = activity.supportFragmentManager.run {
            menu.performIdentifierAction(id, 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            findFragmentById(R.id.fragment_container)!!.javaClass
        }
        assertEquals(HomeFragment::class.java, activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.javaClass)
        assertEquals(InstalledAppsFragment::class.java, open(R.id.navigation_installed))
        assertEquals(MessagesFragment::class.java, open(R.id.navigation_messages))
        assertEquals(HomeFragment::class.java, open(R.id.navigation_home))

        menu.performIdentifierAction(R.id.navigation_about, 0)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertTrue(dialog.isShowing)
        assertTrue(text(R.id.version).startsWith("Version 1.17.19 ("))
        // 42 and 7 are the values ExternalPrefs serves for syncUniquePOSPref and
        // syncCloudAccountPref.
        assertEquals("Branch ID: 42", text(R.id.branch_id))
        assertEquals("Cloud ID: 7", text(R.id.cloud_id))
        assertEquals("Device ID: " + AppInfoHelper.getDeviceUid(), text(R.id.device_id))
    }
}
