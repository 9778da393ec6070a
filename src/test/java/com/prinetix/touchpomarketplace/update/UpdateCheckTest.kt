/*
 * Tests of the catalog update check against a local MarketplaceServer that serves files from a
 * temporary folder. The marketplace.endpoint system property points the app at the server. Results
 * are observed through data_update_finished local broadcasts, the MarketItem and Message tables,
 * started services, notifications and package enabled states. cleanUp unregisters the receiver,
 * stops the server and clears the property after each test, so a later test never reaches a
 * stopped server.
 */
package com.prinetix.touchpomarketplace.update

import MarketplaceServer
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prinetix.touchpomarketplace.api.MarketListParser
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.model.Message
import com.prinetix.touchpomarketplace.service.UpdaterService
import com.prinetix.touchpomarketplace.task.UpdateCheckRunnable
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * Holds the served files; JUnit deletes it after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Collects every data_update_finished broadcast in the order it arrives.
     */
    private val finished = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { finished += intent }
    }
    private var server: MarketplaceServer? = null

    @Before fun register() =
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter("data_update_finished"))

    @After fun cleanUp() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        server?.stop()
        System.clearProperty("marketplace.endpoint")
    }

    /**
     * Writes each (name, text) pair into the folder, starts a server on a free port and points
     * marketplace.endpoint at its URL.
     */
    private fun serve(vararg files: Pair<String, String>): File {
        files.forEach { (name, text) -> File(tmp.root, name).writeText(text) }
        server = MarketplaceServer(0, tmp.root).start().also { System.setProperty("marketplace.endpoint", it.url) }
        return tmp.root
    }

    /**
     * Installs a fake package whose versionName and versionCode are both code.
     */
    private fun install(pkg: String, code: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg; versionName = "$code"; @Suppress("DEPRECATION") versionCode = code
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

    /**
     * Builds a JSON array with every app at version_code 2. For example, apps("a") gives
     * [{"id":"a","name":"a","apk":"a.apk","version":"2","version_code":2}].
     */
    private fun apps(vararg ids: String) = ids.joinToString(",", "[", "]") {
        """{"id":"$it","name":"$it","apk":"$it.apk","version":"2","version_code":2}"""
    }

    private fun ids() = MarketItem.getList().map { it.id }.sorted()

    /**
     * The check runs on other threads, so this polls in real time for up to 20 s and runs the main
     * looper on each pass. check throws with the given label on timeout.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun updaterServiceAppliesCatalogAndStartsDownloads() {
        // com.example.old is installed at 1 against 2 in the catalog. com.example.bad is installed
        // and listed in ban.json.
        install("com.example.old", 1)
        install("com.example.bad", 1)
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES)
        serve("apps.json" to apps("com.example.old", "com.example.fresh"),
            "messages.json" to """[{"message_id":7,"title":"Hello","message":"Body","data":{},"created":"2024-01-01 10:00:00",
                "updated":"2024-01-01 10:00:00","display_date":"2024-01-01 10:00:00","flags":0,"deleted":false}]""",
            "ban.json" to """[{"package_name":"com.example.bad","disable":true}]""")

        // create plus startCommand runs the service once with no extras, as a plain start would.
        Robolectric.buildService(UpdaterService::class.java, Intent(app, UpdaterService::class.java)).create().startCommand(0, 1)
        waitFor("data_update_finished") { finished.isNotEmpty() }

        assertNull(finished.single().getSerializableExtra("data_update_error"))
        // The request's "apps" form field reports installed versions, here "com.example.old":1.
        assertTrue(server!!.lastForm["apps"]!!.contains("\"com.example.old\":1"))
        // The database holds exactly the catalog ids. The banned package is not in the catalog, so
        // it is absent.
        assertEquals(listOf("com.example.fresh", "com.example.old"), ids())
        assertEquals("Body", Message.getMessage(7).message)
        val download = shadowOf(app).allStartedServices.single { it.action == "action_download_packages" }
        // Only com.example.old is queued for download, by its database id: it is installed below
        // the catalog version, while com.example.fresh is not installed at all.
        assertArrayEquals(longArrayOf(MarketItem.getItem("com.example.old").getId()), download.getLongArrayExtra("extra_ids_for_download"))
        assertTrue(PreferencesHelper.getLastCheckMillis() > 0)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The message notification and the disabling of the banned app come after the broadcast,
        // so they are awaited separately.
        waitFor("message notification") {
            notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Hello" }
        }
        waitFor("banned app disabled") {
            app.packageManager.getApplicationEnabledSetting("com.example.bad") == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
    }

    @Test
    fun unchangedUpdatedAppliesNothing() {
        val appsJson = File(serve("apps.json" to apps("com.example.a")), "apps.json")
        val time = 1_700_000_000_000L
        // Sets the served file's modification time before each parse, so the tests control whether
        // the catalog counts as changed.
        fun parseAt(millis: Long) { appsJson.setLastModified(millis); MarketListParser.parse(app) }

        parseAt(time)
        appsJson.writeText(apps("com.example.a", "com.example.b"))
        // The content changed but the timestamp did not, so the new entry must be ignored.
        parseAt(time)
        assertEquals(listOf("com.example.a"), ids())
        parseAt(time + 1000)
        assertEquals(listOf("com.example.a", "com.example.b"), ids())
    }

    @Test
    fun failedCheckBroadcastsTheError() {
        // A server that was started and then stopped gives a URL where nothing listens, so the
        // first check fails to connect.
        System.setProperty("marketplace.endpoint", MarketplaceServer(0, tmp.root).start().apply { stop() }.url)
        UpdateCheckRunnable(app).run()
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every request gets a 503 with no body. That check is expected to fail with
            // IllegalStateException rather than IOException.
            createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
            start()
        }
        System.setProperty("marketplace.endpoint", "http://127.0.0.1:${refusing.address.port}")
        try { UpdateCheckRunnable(app).run() } finally { refusing.stop(0) }
        // Runs the main looper so both finished broadcasts reach the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(finished[0].getSerializableExtra("data_update_error") is IOException)
        assertTrue(finished[1].getSerializableExtra("data_update_error") is IllegalStateException)
        // Failed checks must not record a last check time.
        assertEquals(0L, PreferencesHelper.getLastCheckMillis())
    }
}
