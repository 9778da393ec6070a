/*
 * Tests DownloadService under Robolectric against a loopback HTTP server, which picks its
 * behaviour from the prefix of the requested file name. Each test saves a MarketItem whose apkUri
 * points at that server and starts the service with an intent. It then polls the stored row with
 * until(), idling the main looper, and checks the file on disk, the row's fields, the request
 * count in hits and the service intents the code started. The latches let a test hold a slow GET
 * halfway and learn when a body was fully sent. Service intents are drained once into started, so
 * every later query still sees them.
 */
package com.prinetix.touchpomarketplace.download

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import com.downloader.PRDownloader
import com.downloader.Status
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.listener.DownloadListener
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.service.DownloadService
import com.prinetix.touchpomarketplace.service.InstallService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    /**
     * Byte i holds i mod 251, so the body is not uniform and a truncated or shifted copy fails
     * assertArrayEquals.
     */
    private val apk = ByteArray(40_000) { (it % 251).toByte() }
    /**
     * Counts HEAD and GET alike, so one full download costs two hits, as the batch test asserts.
     */
    private val hits = AtomicInteger()
    /**
     * Opened by cancelStopsRunningDownloadAndInstallation or by stop(); a slow handler waits on it
     * for at most 10 seconds.
     */
    private val release = CountDownLatch(1)
    /**
     * Counted down when any GET body has been written in full.
     */
    private val served = CountDownLatch(1)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * nextStartedService pops each intent only once, so services() keeps them here for repeated
     * queries.
     */
    private val started = mutableListOf<Intent>()
    private val pool = Executors.newCachedThreadPool()

    // gone*: 404 on HEAD and GET; broken*: HEAD fine, GET 404; huge*: HEAD names 1 PB; slow*: GET waits for release.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Handlers run on pool threads rather than the server's dispatcher thread, so a slow GET
        // parked on release does not block other requests.
        executor = pool
        createContext("/") { ex ->
            ex.use {
                hits.incrementAndGet()
                // Drops the leading slash, e.g. "/slow.apk" becomes "slow.apk", which the prefix
                // checks below read.
                val name = ex.requestURI.path.substring(1)
                val head = ex.requestMethod == "HEAD"
                // && binds tighter than ||, so this answers 404 to gone* on either method and to
                // broken* only on GET; -1 means no body.
                if (name.startsWith("gone") || name.startsWith("broken") && !head) {
                    ex.sendResponseHeaders(404, -1)
                } else if (head) {
                    // HEAD carries only Content-Length: a size no device can hold for huge*,
                    // otherwise the real 40,000 bytes.
                    ex.responseHeaders.set("Content-Length", if (name.startsWith("huge")) "1000000000000000" else "${apk.size}")
                    ex.sendResponseHeaders(200, -1)
                } else {
                    // Declares the full length but sends the body in two writes, so the first
                    // 10,000 bytes reach the client before a slow request blocks.
                    ex.sendResponseHeaders(200, apk.size.toLong())
                    ex.responseBody.write(apk, 0, 10_000)
                    ex.responseBody.flush()
                    if (name.startsWith("slow")) release.await(10, TimeUnit.SECONDS)
                    ex.responseBody.write(apk, 10_000, apk.size - 10_000)
                    served.countDown()
                }
            }
        }
        start()
    }

    @After
    fun stop() {
        // Opening the latch first lets a parked slow handler return before stop(0) closes the
        // server with no grace period and shutdownNow interrupts the pool.
        release.countDown()
        server.stop(0)
        pool.shutdownNow()
    }

    /**
     * Saves a row with an id unique to the file name and an apkUri on the server's ephemeral port.
     */
    private fun item(file: String) = MarketItem().apply {
        id = "com.example.$file"
        name = file
        apkUri = "http://127.0.0.1:${server.address.port}/$file.apk"
        versionCode = 2
        save()
    }

    /**
     * Re-reads the row from storage, so assertions see what the service wrote rather than the
     * local object.
     */
    private fun row(item: MarketItem) = MarketItem.getItem(item.id)

    private fun intent(action: String, item: MarketItem) =
        DownloadService.newIntent(app).setAction(action).putExtra(DownloadService.EXTRA_PACKAGE, item.id)

    /**
     * Polls up to 400 times at 25 ms, about 10 seconds, idling the main looper each round so
     * posted callbacks run before the check.
     */
    private fun until(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /**
     * generateSequence stops at the first null, so this moves every pending start into started and
     * returns the full history.
     */
    private fun services(): List<Intent> = started.apply { addAll(generateSequence { shadowOf(app).nextStartedService }) }

    private fun installStarts() = services().filter { it.action == InstallService.ACTION_INSTALL_REQUEST }

    /**
     * Single-item path: the file is written whole, the row is left in progress with an install
     * action, and InstallService gets the package id.
     */
    @Test
    fun simpleDownloadWritesApkMarksItemAndStartsInstall() {
        val a = item("a")
        // Set beforehand so the assertion after the download shows that a successful download
        // clears it.
        PreferencesHelper.setHasLowStorage(true)
        Robolectric.buildService(DownloadService::class.java, intent(DownloadService.ACTION_SIMPLE_DOWNLOAD, a)).create().startCommand(0, 1)
        until("download") { row(a).status == MarketItem.Status.STATUS_DOWNLOADED }

        val done = row(a)
        assertTrue(done.localApkPath.endsWith("/a.apk"))
        assertArrayEquals(apk, File(done.localApkPath).readBytes())
        assertEquals(MarketItem.Action.ACTION_INSTALL, done.action)
        // The simple download keeps the row in progress, unlike the batch path checked in the next
        // test.
        assertTrue(done.inProgress)
        assertFalse(PreferencesHelper.hasLowStorage())
        val install = installStarts().single()
        assertEquals(InstallService::class.java.name, install.component!!.className)
        assertEquals(a.id, install.getStringExtra(InstallService.EXTRA_INSTALL_PACKAGE))
    }

    @Test
    fun packagesDownloadThenValidFileIsReusedAndExpiredOneFetchedAgain() {
        val b = item("b")
        val service = Robolectric.buildService(DownloadService::class.java,
            DownloadService.newIntent(app).setAction(DownloadService.ACTION_DOWNLOAD_PACKAGES)
                .putExtra(DownloadService.EXTRA_IDS_FOR_DOWNLOAD, longArrayOf(b.getId()))).create().startCommand(0, 1)
        until("download") { row(b).status == MarketItem.Status.STATUS_DOWNLOADED }
        assertFalse(row(b).inProgress)
        // The batch path starts InstallService without a package extra.
        assertNull(installStarts().single().getStringExtra(InstallService.EXTRA_INSTALL_PACKAGE))
        assertEquals(2, hits.get())

        // The file is still present and within retention, so no request is made (hits stays 2) and
        // the install starts with the package id.
        service.withIntent(intent(DownloadService.ACTION_SIMPLE_DOWNLOAD, b)).startCommand(0, 2)
        until("reuse") { installStarts().size == 2 }
        assertEquals(b.id, installStarts()[1].getStringExtra(InstallService.EXTRA_INSTALL_PACKAGE))
        assertEquals(2, hits.get())

        // A retention period of "0" makes the stored file count as expired; the 5 ms sleep lets
        // time pass since it was written.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PreferencesHelper.PREF_DOWNLOADS_RETENTION_PERIOD, "0").commit()
        Thread.sleep(5)
        service.withIntent(intent(DownloadService.ACTION_SIMPLE_DOWNLOAD, b)).startCommand(0, 3)
        until("new download") { installStarts().size == 3 }
        // Two more hits: a fresh HEAD and GET.
        assertEquals(4, hits.get())
        assertEquals(MarketItem.Status.STATUS_DOWNLOADED, row(b).status)
    }

    @Test
    fun notFoundOnHeadOrGetFailsItem() {
        val gone = item("gone")
        val broken = item("broken")
        // gone fails at HEAD, before any download id is stored.
        val service = Robolectric.buildService(DownloadService::class.java, intent(DownloadService.ACTION_SIMPLE_DOWNLOAD, gone)).create().startCommand(0, 1)
        until("head failure") { row(gone).status == MarketItem.Status.STATUS_FAILED }
        assertNull(row(gone).downloadId)

        // broken passes HEAD, and its GET failure arrives as a started
        // ACTION_HANDLE_FAILED_DOWNLOAD intent, which Robolectric does not run by itself.
        service.withIntent(intent(DownloadService.ACTION_SIMPLE_DOWNLOAD, broken)).startCommand(0, 2)
        until("failure report") { services().any { it.action == DownloadService.ACTION_HANDLE_FAILED_DOWNLOAD } }
        val report = services().single { it.action == DownloadService.ACTION_HANDLE_FAILED_DOWNLOAD }
        assertEquals(broken.id, report.getStringExtra(DownloadService.EXTRA_PACKAGE))
        // Delivering the report by hand is what marks the row failed and clears its id and
        // progress flag.
        service.withIntent(report).startCommand(0, 3)
        val failed = row(broken)
        assertEquals(MarketItem.Status.STATUS_FAILED, failed.status)
        assertNull(failed.downloadId)
        assertFalse(failed.inProgress)
    }

    @Test
    fun completedDownloadWhoseFileIsGoneFailsAndInstallsTheRest() {
        // The row claims to be downloading into a path where no file was ever written.
        val lost = item("lost").apply { localApkPath = File(app.filesDir, "lost.apk").path; status = MarketItem.Status.STATUS_DOWNLOADING; save() }
        // As PRDownloader reports the end of the last running download.
        DownloadListener(lost.id, false).onDownloadComplete()
        shadowOf(Looper.getMainLooper()).idle()

        // The row is deleted, a toast reports the failure and InstallService still starts, without
        // a package, for any other items.
        assertNull(row(lost))
        assertEquals(app.getString(R.string.error_installation_unsuccessful), ShadowToast.getTextOfLatestToast())
        assertNull(installStarts().single().getStringExtra(InstallService.EXTRA_INSTALL_PACKAGE))
    }

    @Test
    fun cancelStopsRunningDownloadAndInstallation() {
        val slow = item("slow")
        val service = Robolectric.buildService(DownloadService::class.java, intent(DownloadService.ACTION_SIMPLE_DOWNLOAD, slow)).create().startCommand(0, 1)
        // Waits until the first 10,000 bytes are on disk while the handler is blocked on release.
        until("partial file") { row(slow).localApkPath?.let { File(it).length() > 0 } == true }
        val path = row(slow).localApkPath
        // PRDownloader identifies downloads by an Int, so the stored id is narrowed.
        val id = row(slow).downloadId.toInt()
        assertEquals(Status.RUNNING, PRDownloader.getStatus(id))

        service.withIntent(intent(DownloadService.ACTION_CANCEL_DOWNLOAD, slow)).startCommand(0, 2)
        // Cancellation takes effect within startCommand: status, partial file and the
        // InstallService cancel intent are all checked without waiting.
        assertEquals(Status.CANCELLED, PRDownloader.getStatus(id))
        assertFalse(File(path).exists())
        val cancel = services().single { it.action == InstallService.ACTION_CANCEL_INSTALLATION }
        assertEquals(slow.id, cancel.getStringExtra(InstallService.EXTRA_PACKAGE_NAME))

        // Lets the server finish the body; served confirms the handler completed, and the looper
        // turns let any late callbacks run.
        release.countDown()
        assertTrue(served.await(10, TimeUnit.SECONDS))
        repeat(4) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
        val cancelled = row(slow)
        // After cancellation the row's status, download id and path are all cleared, and no
        // install is started.
        assertNull(cancelled.status)
        assertNull(cancelled.downloadId)
        assertNull(cancelled.localApkPath)
        assertFalse(File(path).exists())
        assertTrue(installStarts().isEmpty())
    }

    @Test
    fun tooLittleSpaceFailsWithLowStorageFlag() {
        val huge = item("huge")
        // HEAD reports more space than is free, so the item fails after a single request with no
        // GET, setting the low-storage flag and no local path.
        Robolectric.buildService(DownloadService::class.java, intent(DownloadService.ACTION_SIMPLE_DOWNLOAD, huge)).create().startCommand(0, 1)
        until("failure") { row(huge).status == MarketItem.Status.STATUS_FAILED }
        assertTrue(PreferencesHelper.hasLowStorage())
        assertNull(row(huge).localApkPath)
        assertEquals(1, hits.get())
    }
}
