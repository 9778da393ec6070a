/*
 * Checks two activities that other apps start for a result code: DelayedApplicationStartActivity,
 * which schedules a start of another package, and UsbDevicesPermissionsActivity. resultOf makes
 * the intent explicit for the given activity class, creates that activity and returns the result
 * code it set. delayedStart adds the given extras and always names com.example.pos as
 * package_to_start. scheduledTask reads the activity's static wakeUpTask by reflection, so the
 * test can check when it is due and run it at once.
 */
package com.prinetix.touchpomarketplace.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import com.prinetix.touchpomarketplace.activity.DelayedApplicationStartActivity
import com.prinetix.touchpomarketplace.activity.UsbDevicesPermissionsActivity
import java.util.TimerTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalCallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val target = "com.example.pos"
    private val main = ComponentName(target, "$target.Main")

    private fun resultOf(type: Class<out Activity>, intent: Intent): Int =
        shadowOf(Robolectric.buildActivity(type, intent.setClass(app, type)).create().get()).resultCode

    private fun delayedStart(vararg extras: Pair<String, Any>): Int = resultOf(DelayedApplicationStartActivity::class.java,
        Intent("com.prinetix.touchpomarketplace.action.DELAYED_APPLICATION_START").apply {
            // Uri values go in as Parcelable extras; any other value must be a Long, or the cast
            // throws.
            extras.forEach { (k, v) -> if (v is Uri) putExtra(k, v) else putExtra(k, v as Long) }
        }.putExtra("package_to_start", target))

    private fun scheduledTask() = DelayedApplicationStartActivity::class.java.getDeclaredField("wakeUpTask")
        .apply { isAccessible = true }.get(null) as TimerTask

    @Test
    fun delayedStartOpensRestartUriOrLaunchIntentAMinuteLater() {
        // The target gets one activity that answers both the launcher intent and VIEW on the pos
        // scheme, so either restart route can resolve.
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = target })
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("pos") })
        }
        val later = System.currentTimeMillis() + 600_000
        assertEquals(Activity.RESULT_OK, delayedStart("timestamp_of_restart" to later, "restart_uri" to Uri.parse("pos://restart")))
        val task = scheduledTask()
        // With the restart 600 s ahead, the task must fall 60 to 65 s after that timestamp.
        assertTrue(task.scheduledExecutionTime() - later in 60_000..65_000)
        // Running the task on the test thread must start a VIEW of the restart URI, limited to the
        // target package.
        task.run()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW to "pos://restart", it.action to it.dataString)
            assertEquals(target, it.`package`)
        }

        // Without a timestamp, and with a URI scheme that no activity of the target handles, the
        // task is due 50 to 60 s from now and starts the launcher activity.
        assertEquals(Activity.RESULT_OK, delayedStart("restart_uri" to Uri.parse("other://restart")))
        scheduledTask().let {
            assertTrue(it.scheduledExecutionTime() - System.currentTimeMillis() in 50_000..60_000)
            it.run()
        }
        assertEquals(main, shadowOf(app).nextStartedActivity.component)

        // Without package_to_start the activity cancels.
        assertEquals(Activity.RESULT_CANCELED, resultOf(DelayedApplicationStartActivity::class.java,
            Intent("com.prinetix.touchpomarketplace.action.DELAYED_APPLICATION_START")))
    }

    @Test
    fun usbPermissionResultCodes() {
        val action = UsbDevicesPermissionsActivity.ACTION_ADD_PERMISSIONS
        // Defaults: the target package, vendor 0x0483 and product -1; each call builds a fresh
        // activity and returns its code.
        fun usb(pkg: String? = target, vendor: Int = 0x0483, product: Int = -1) = resultOf(UsbDevicesPermissionsActivity::class.java,
            Intent(action).putExtra("package_name", pkg).putExtra("vendor_id", vendor).putExtra("product_id", product))

        assertEquals(Activity.RESULT_CANCELED, resultOf(UsbDevicesPermissionsActivity::class.java, Intent("other")))
        assertEquals(4, usb(pkg = null))
        // Without MANAGE_USERS and MANAGE_USB granted, the expected code is 6; once they are
        // granted, vendor -1 gives 5.
        assertEquals(6, usb())
        shadowOf(app).grantPermissions("android.permission.MANAGE_USERS", "android.permission.MANAGE_USB")
        assertEquals(5, usb(vendor = -1))

        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, null, null, "1.0",
            arrayOf(), null, false, false, false, false, false).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "" })
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, false)
        // Once a device with vendor 0x0483 and product 0x5740 is attached, a product that no
        // attached device has gives 3, and a matching product gives 7 while the target is not
        // installed.
        assertEquals(3, usb(product = 0x1111))
        assertEquals(7, usb(product = 0x5740))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = target })
        // After the target is installed, a matching product gives 2, also with vendor -1.
        assertEquals(2, usb(product = 0x5740))
        assertEquals(2, usb(vendor = -1, product = 0x5740))
    }
}
