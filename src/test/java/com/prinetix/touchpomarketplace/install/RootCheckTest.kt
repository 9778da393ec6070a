/*
 * Checks the stored root flag against a real run of su -c id on the host. It waits for the
 * start-up check to store pref_has_root, then, for the boot and package-replaced broadcasts,
 * stores the opposite value and expects each broadcast to restore the real answer.
 */
package com.prinetix.touchpomarketplace.install

import android.content.Intent
import android.os.Looper
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootCheckTest {
    @Test
    fun appStartBootAndUpdateStoreWhetherSuGivesRoot() {
        val su = ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start()
        // Root requires both output starting with "uid=0(" and exit status 0; the
        // non-short-circuit and still calls waitFor when the output differs.
        val rooted = su.inputStream.reader().readText().startsWith("uid=0(") and (su.waitFor() == 0)

        val end = System.nanoTime() + 20_000_000_000
        while (!PreferencesHelper.isPreferenceExisting("pref_has_root")) {
            check(System.nanoTime() < end) { "the start-up root check stored nothing" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(rooted, PreferencesHelper.isRootAccessAvailable())

        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Storing the opposite first means only a fresh check can make the assertion pass.
            PreferencesHelper.setRootAccessAvailable(!rooted)
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(action, rooted, PreferencesHelper.isRootAccessAvailable())
        }
    }
}
