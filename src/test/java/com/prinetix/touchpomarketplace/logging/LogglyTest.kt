/*
 * Tests the log uploader against a local HttpServer, named through the loggly.endpoint property
 * once per class. The server queues each request's path and body lines in posts, and the volatile
 * status lets a test make uploads fail. Before each test only the last planted Timber tree is kept
 * and the queue is emptied. awaitPost skips posts without a marker, so uploads from app start-up
 * do not count. The tests cover a batch upload at 100 entries, keeping a failed batch for the next
 * one, and the on-disk queue cap.
 */
package com.prinetix.touchpomarketplace.logging

import android.util.Log
import com.prinetix.touchpomarketplace.helper.Loggly
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class LogglyTest {
    companion object {
        private val posts = LinkedBlockingQueue<Pair<String, List<String>>>()
        /**
         * Read afresh for each request, so a test can switch it between batches.
         */
        @Volatile private var status = 200
        private lateinit var server: HttpServer

        @JvmStatic
        @BeforeClass
        fun startEndpoint() {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange ->
                    val code = status
                    // Each body line holds one JSON entry.
                    posts.put(exchange.requestURI.path to exchange.requestBody.reader().readLines())
                    exchange.sendResponseHeaders(code, -1)
                    exchange.close()
                }
                start()
            }
            System.setProperty("loggly.endpoint", "http://127.0.0.1:${server.address.port}")
        }

        @JvmStatic
        @AfterClass
        fun stopEndpoint() {
            server.stop(0)
            System.clearProperty("loggly.endpoint")
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun oneTreeAndNoOldPosts() {
        // Uproots every planted tree but the last, so one tree handles the test's entries.
        Timber.forest().dropLast(1).forEach(Timber::uproot)
        status = 200
        posts.clear()
    }

    private fun awaitPost(marker: String): Pair<String, List<String>> {
        while (true) {
            // poll returns null after 15 seconds, which ends the wait with an error.
            val post = posts.poll(15, TimeUnit.SECONDS) ?: error("no upload with $marker")
            if (post.second.any { marker in it }) return post
        }
    }

    @Test
    fun releaseTreeInfoEntriesAreUploadedOnceTheCountIsReached() {
        // The debug entry must be neither uploaded nor logged; ShadowLog shows only INFO for the
        // tag.
        Timber.tag("LogglyTest").d("debug-entry")
        repeat(100) { Timber.tag("LogglyTest").i("info-%d", it) }
        val (path, lines) = awaitPost("info-")
        assertEquals("/bulk/YOUR_LOGGLY_TOKEN/tag/marketplace-android/", path)
        // Exactly 100 lines: the count that triggers an upload.
        assertEquals(100, lines.size)
        val first = lines.map(::JSONObject).first { it.getString("message") == "info-0" }
        assertEquals("INFO", first.getString("level"))
        assertEquals("LogglyTest", first.getString("tag"))
        assertEquals(app.packageName, first.getString("appPackage"))
        assertFalse(lines.any { "debug-entry" in it })
        assertEquals(listOf(Log.INFO), ShadowLog.getLogsForTag("LogglyTest").map { it.type }.distinct())
    }

    @Test
    fun failedUploadKeepsTheQueueForTheNextCount() {
        status = 500
        // The server still records the failing post, with all 100 lines.
        repeat(100) { Loggly.custom(Log.WARN, "T", "kept-$it", null) }
        assertEquals(100, awaitPost("kept-").second.size)
        status = 200
        repeat(100) { Loggly.w("T", "next-$it") }
        val retried = awaitPost("next-").second
        // 200 lines are the kept 100 plus the new 100.
        assertEquals(200, retried.size)
        assertTrue(retried.any { "\"kept-0\"" in it })
    }

    @Test
    fun queueStaysWithinTheDiskCapDroppingTheOldest() {
        // 30 entries of over 10,000 characters each total about 300,000 bytes, more than the
        // 250,000 the assertion allows.
        val big = "x".repeat(10_000)
        repeat(30) { Loggly.custom(Log.ERROR, "T", "big-$it $big", null) }
        val file = File(app.filesDir, "loggly_queue.log")
        val end = System.currentTimeMillis() + 15_000
        var text = ""
        // Two equal reads in a row: the queue thread has stopped writing (a read during a trim may tear).
        while (true) {
            check(System.currentTimeMillis() < end) { "queue is ${text.length} bytes" }
            Thread.sleep(50)
            val now = if (file.exists()) file.readText() else ""
            if (now == text && "big-29 " in now) break
            text = now
        }
        // Stays within one entry, about 10,300 bytes, below the cap, with the oldest entry gone.
        assertTrue(text.length in 250_000 - 10_300..250_000)
        assertFalse("big-0 " in text)
    }
}
