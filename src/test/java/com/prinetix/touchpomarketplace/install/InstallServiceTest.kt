/*
 * Tests the install paths under Robolectric: a PackageInstaller session when INSTALL_PACKAGES is
 * granted, su when root is stored, and the system installer through ProxyActivity. Others cover
 * retries, queue order, external installs against a local catalog server, the foreground install
 * activity and the update dialog. Robolectric does not run started services, so deliver() idles
 * the main looper and hands each InstallService start to the one service built per test. It
 * records all other starts as "Class:action:package" strings. A local broadcast receiver logs
 * install_path, install_complete and install_failed as "action:package" in heard. HostSession
 * captures each session's status receiver, so tests send the host's answer themselves, and until()
 * keeps delivering while it polls.
 */
package com.prinetix.touchpomarketplace.install

import MarketplaceServer
import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.prinetix.pminstaller.PackageManagerInstallApkTask
import com.prinetix.pminstaller.obj.PackageInstallResult
import com.prinetix.pminstaller.observer.PackageInstalledObserver
import com.prinetix.touchpomarketplace.MarketApplication
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.activity.ForegroundPackageInstallActivity
import com.prinetix.touchpomarketplace.activity.NotificationActivity
import com.prinetix.touchpomarketplace.activity.ProxyActivity
import com.prinetix.touchpomarketplace.fragment.ForegroundPackageInstallDialogFragment
import com.prinetix.touchpomarketplace.helper.DecisionMaker
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.service.InstallService
import com.prinetix.touchpomarketplace.service.UpdaterService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPackageInstaller

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstallServiceTest.HostSession::class])
class InstallServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One service instance per test; every InstallService start reaches it through deliver() with
     * a rising start id.
     */
    private val service = Robolectric.buildService(InstallService::class.java).create()
    /**
     * Entries look like "DownloadService:action_remove_apk:com.example.a".
     */
    private val otherServices = mutableListOf<String>()
    private val heard = mutableListOf<String>()
    private var startId = 0

    init {
        // The companion field outlives a test, so a commit left by an earlier test must not
        // satisfy this one's waits.
        HostSession.committed = null
        // The singleton would keep an earlier test's application (and its receivers).
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Records each broadcast as action:package, e.g. "install_complete:com.example.a", in
        // arrival order.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard += intent.action + ":" + intent.getStringExtra(InstallService.EXTRA_PACKAGE_NAME)
            }
        }, IntentFilter().apply { listOf("install_path", "install_complete", "install_failed").forEach(::addAction) })
    }

    @After
    fun leaveForeground() = MarketApplication.activityPaused()

    /** Hands the InstallService starts to the service, as the platform would, and records the others. */
    private fun deliver() {
        // Idles first so work already posted issues its starts before the queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            // A delivered start can start further services, so the loop keeps draining until
            // nothing is pending.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == InstallService::class.java.name) {
                service.withIntent(intent).startCommand(0, ++startId)
            } else {
                // The extra is read by its literal key, and only the class's simple name is kept.
                otherServices += "${intent.component?.className?.substringAfterLast('.')}:${intent.action}:${intent.getStringExtra("extra_package")}"
            }
            // Runs what the delivered start posted before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun until(condition: () -> Boolean) {
        // A 20-second deadline in nanoseconds; the failure message dumps heard and otherServices.
        val end = System.nanoTime() + 20_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out; heard $heard, services $otherServices" }
            Thread.sleep(10)
            deliver()
        }
    }

    /** Waits for the application's own root check, then stores the answer the test needs. */
    private fun rooted(value: Boolean) {
        // The app's own start-up check writes this preference, so storing the value any earlier
        // would let that check overwrite it.
        until { PreferencesHelper.isPreferenceExisting("pref_has_root") }
        PreferencesHelper.setRootAccessAvailable(value)
    }

    /**
     * Saves a row marked "downloaded" at versionCode 2 with its apk under filesDir/tp_marketplace;
     * file = false leaves the path pointing at nothing, which makes the install fail, and update
     * sets both update flags for the dialog.
     */
    private fun downloaded(id: String, file: Boolean = true, retry: Boolean = false, update: Boolean = false) =
        MarketItem().apply {
            this.id = id
            name = id
            versionCode = 2
            status = "downloaded"
            this.retry = retry
            hasUpdate = update
            displayUpdateDialog = update
            localApkPath = File(app.filesDir, "tp_marketplace/$id.apk").apply {
                parentFile!!.mkdirs()
                // Only the file's existence matters; its content is not a real package.
                if (file) writeText("apk")
            }.path
            save()
        }

    /**
     * Registers the package at version 2, matching the rows, as though the host had installed it.
     */
    private fun hostInstalls(id: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = id; versionCode = 2 })

    /** The platform's answer to the committed session, sent to the status receiver the app gave it. */
    private fun sessionSucceeds() {
        until { HostSession.committed != null }
        HostSession.committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        // Cleared so the next wait sees only the next commit.
        HostSession.committed = null
    }

    /** A session commit that waits for the host's answer (Robolectric's own answers at once, without a status). */
    @Implements(PackageInstaller.Session::class)
    class HostSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            committed = statusReceiver
        }

        companion object {
            /**
             * Written on whichever thread commits and read by the polling test thread.
             */
            @Volatile
            var committed: IntentSender? = null
        }
    }

    /**
     * Drops the terms requirement, allows install requests, adds an external storage dir and makes
     * bindService to InstallService return this test's service binder.
     */
    private fun setUpAllowed() {
        PreferencesHelper.setPrefRequireTosAgreement(false)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ShadowEnvironment.addExternalDir("storage")
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, InstallService::class.java), service.get().onBind(null))
    }

    @Test
    fun installsThroughPackageInstallerSessionWithInstallPermission() {
        // The permission makes the session path the one chosen.
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES)
        downloaded("com.example.a")
        DecisionMaker.installApk("com.example.a")
        deliver()
        // The host first asks the user; its screen opens and the final answer still counts.
        until { HostSession.committed != null }
        // A pending-user-action answer carries the host's confirm intent, which the app starts
        // without broadcasting anything yet.
        HostSession.committed!!.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")), null, null)
        deliver()
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
        assertEquals(listOf<String>(), heard)
        // Only the final success broadcasts install_complete and asks DownloadService to remove
        // the apk.
        sessionSucceeds()
        until { heard.isNotEmpty() }
        assertEquals(listOf("install_complete:com.example.a"), heard)
        assertTrue("DownloadService:action_remove_apk:com.example.a" in otherServices)
    }

    /**
     * Two tasks from the installer library are run directly, each answered through its own
     * captured receiver, so each observer must get only its own session's result.
     */
    @Test
    fun installTasksStartedTogetherEachGetTheirOwnResult() {
        val results = mutableListOf<String>()
        fun commit(id: String): IntentSender {
            PackageManagerInstallApkTask(app, downloaded(id).localApkPath, object : PackageInstalledObserver() {
                override fun packageInstalled(result: PackageInstallResult) { results += "$id:${result.success}" }
            }).execute()
            until { HostSession.committed != null }
            // Clears the capture so the second commit is waited for afresh.
            return HostSession.committed!!.also { HostSession.committed = null }
        }
        val first = commit("com.example.first")
        val second = commit("com.example.second")

        first.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        second.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null)
        until { results.size == 2 }
        assertEquals(listOf("com.example.first:true", "com.example.second:false"), results)
    }

    @Test
    fun installsThroughSuWhenRootIsStored() {
        rooted(true)
        downloaded("com.example.a")
        DecisionMaker.installApk("com.example.a")
        until { heard.isNotEmpty() }
        assertEquals(listOf("install_complete:com.example.a"), heard)
        // With root stored, no PackageInstaller session is opened.
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
    }

    /**
     * Both files are missing, so both installs fail: the retry row's count rises to 1 and a new
     * download starts with its apk kept, while the other row's apk is removed.
     */
    @Test
    fun failedInstallIsRetriedOnlyWhenRetryIsSet() {
        rooted(true)
        downloaded("com.example.retry", file = false, retry = true)
        downloaded("com.example.once", file = false)
        DecisionMaker.installApk("com.example.retry")
        // Waiting for the first failure before starting the second keeps the order in heard fixed.
        until { heard.isNotEmpty() }
        DecisionMaker.installApk("com.example.once")
        until { heard.size == 2 }
        assertEquals(listOf("install_failed:com.example.retry", "install_failed:com.example.once"), heard)
        assertEquals(1, MarketItem.getItem("com.example.retry").retryCount)
        assertEquals(0, MarketItem.getItem("com.example.once").retryCount)
        assertTrue("DownloadService:action_simple_download:com.example.retry" in otherServices)
        assertTrue("DownloadService:action_remove_apk:com.example.retry" !in otherServices)
        assertTrue("DownloadService:action_remove_apk:com.example.once" in otherServices)
    }

    @Test
    fun installsThroughSystemInstallerWithoutPermissionOrRoot() {
        // Without root or permission the app broadcasts install_path and starts ProxyActivity,
        // which asks the system installer for a result using a content URI.
        rooted(false)
        setUpAllowed()
        Robolectric.buildService(UpdaterService::class.java).create()
        downloaded("com.example.c")
        DecisionMaker.installApk("com.example.c")
        deliver()
        assertEquals(listOf("install_path:com.example.c"), heard)
        val proxyIntent = shadowOf(app).nextStartedActivity
        assertEquals(ProxyActivity::class.java.name, proxyIntent.component!!.className)
        val proxy = Robolectric.buildActivity(ProxyActivity::class.java, proxyIntent).setup()
        deliver()
        val installer = shadowOf(proxy.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.action)
        assertEquals("content", installer.intent.data!!.scheme)
        // The package is registered before RESULT_OK is returned, so the app sees it installed
        // when it handles the result.
        hostInstalls("com.example.c")
        shadowOf(proxy.get()).receiveResult(installer.intent, Activity.RESULT_OK, null)
        deliver()
        assertEquals(listOf("install_path:com.example.c", "install_complete:com.example.c"), heard)
        assertTrue(proxy.get().isFinishing)
    }

    @Test
    fun queueInstallsTheMarketplaceItselfLast() {
        // The marketplace's own package is queued second, yet only after the other two finish does
        // it get install_path; each startWithInstallComplete moves the queue on by one.
        rooted(false)
        for (id in listOf("com.example.first", "com.prinetix.touchpomarketplace", "com.example.second")) {
            downloaded(id)
            DecisionMaker.installApk(id)
            deliver()
        }
        repeat(2) { InstallService.startWithInstallComplete(app, Activity.RESULT_OK); deliver() }
        assertEquals(listOf("com.example.first", "com.example.second", "com.prinetix.touchpomarketplace"),
            heard.filter { it.startsWith("install_path:") }.map { it.substringAfter(':') })
    }

    @Test
    fun externalInstallCreatesFlaggedItemsAndInstallsThem() {
        // Serves the catalog from the stubs directory on an ephemeral port; the endpoint property
        // is restored in the finally block.
        val server = MarketplaceServer(0, File("stubs/marketplace/catalog")).start()
        val previousEndpoint = System.setProperty("marketplace.endpoint", server.url)
        try {
            setUpAllowed()
            val ids = arrayOf("com.example.demo", "com.example.other")
            // Names and forced flags are parallel arrays; forced becomes the row's retry flag, and
            // both rows get the external-install flag, not the legacy one.
            val ok = Robolectric.buildActivity(ProxyActivity::class.java, Intent(ProxyActivity.ACTION_EXTERNAL_INSTALL)
                .putExtra(ProxyActivity.EXTRA_PACKAGE_NAMES, ids)
                .putExtra(ProxyActivity.EXTRA_FORCED, booleanArrayOf(true, false))).setup()
            assertEquals(Activity.RESULT_OK, shadowOf(ok.get()).resultCode)
            until { ids.all { "DownloadService:action_simple_download:$it" in otherServices } }
            val (demo, other) = ids.map { MarketItem.getItem(it) }
            assertEquals(listOf(true, true, false, false), listOf(demo.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL), other.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL), demo.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL_LEGACY), other.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL_LEGACY)))
            assertEquals(listOf(true, false), listOf(demo.retry, other.retry))
            assertEquals("${server.url}/files/demo.apk", demo.apkUri)
            // Unlike demo, this apkUri is not on the local server.
            assertEquals("https://market.example/apk/com.example.other", other.apkUri)

            // One forced flag for two names is rejected with RESULT_CANCELED.
            val bad = Robolectric.buildActivity(ProxyActivity::class.java, Intent(ProxyActivity.ACTION_EXTERNAL_INSTALL)
                .putExtra(ProxyActivity.EXTRA_PACKAGE_NAMES, ids)
                .putExtra(ProxyActivity.EXTRA_FORCED, booleanArrayOf(true))).setup()
            assertEquals(Activity.RESULT_CANCELED, shadowOf(bad.get()).resultCode)
        } finally {
            // setProperty returns null when the property was absent, in which case it is cleared
            // rather than set.
            if (previousEndpoint == null) System.clearProperty("marketplace.endpoint") else System.setProperty("marketplace.endpoint", previousEndpoint)
            server.stop()
        }
    }

    @Test
    fun foregroundInstallEndsOkWhenItsPackagesInstallAndNoPackageWithoutThem() {
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES)
        val ids = arrayOf("com.example.a", "com.example.b")
        ids.forEach { downloaded(it) }
        val action = "com.prinetix.touchpomarketplace.action.INSTALL_FOREGROUND"
        val activity = Robolectric.buildActivity(ForegroundPackageInstallActivity::class.java,
            Intent(action).putExtra("package_names", ids)).setup()
        // Each package needs a delivered start, a host install and a successful session before the
        // next.
        for (id in ids) {
            deliver()
            hostInstalls(id)
            sessionSucceeds()
            until { "install_complete:$id" in heard }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity.get()).resultCode)
        assertTrue(activity.get().isFinishing)

        // Without package_names the activity ends with RESULT_ERROR_NO_PACKAGE.
        val none = Robolectric.buildActivity(ForegroundPackageInstallActivity::class.java, Intent(action)).setup()
        assertEquals(ForegroundPackageInstallDialogFragment.RESULT_ERROR_NO_PACKAGE, shadowOf(none.get()).resultCode)
    }

    @Test
    fun updateDialogListsDownloadedUpdatesAndInstallsThem() {
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES)
        downloaded("com.example.update", update = true)
        downloaded("com.example.current")
        // The pending row has an update but status "waiting", and "current" has no update flag, so
        // only "com.example.update" is listed.
        MarketItem().apply { id = "com.example.pending"; name = id; hasUpdate = true; displayUpdateDialog = true; status = "waiting"; save() }
        val activity = Robolectric.buildActivity(NotificationActivity::class.java).setup()
        val list = activity.get().findViewById<RecyclerView>(R.id.list)
        // Waits for the adapter to load and the list to lay out a child.
        until { list.adapter!!.itemCount > 0 && list.childCount > 0 }
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("com.example.update", list.getChildAt(0).findViewById<TextView>(R.id.name).text.toString())
        activity.get().findViewById<android.view.View>(R.id.install).performClick()
        deliver()
        assertTrue(activity.get().isFinishing)
        assertEquals("installing", MarketItem.getItem("com.example.update").status)
    }
}
