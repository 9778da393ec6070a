/*
 * Checks the database side of the models: MarketItem.updateDatabase merging server items with
 * local state, the MarketItem list queries, Message.updateMessages, and ListDbLiveData reporting
 * saves. updateDatabase takes the items and a map from id to installed version code; marketItem
 * builds an unsaved item whose version name is "v" plus its code.
 */
package com.prinetix.touchpomarketplace.data

import android.os.Looper
import com.prinetix.touchpomarketplace.helper.NetworkingHelper
import com.prinetix.touchpomarketplace.idleUntil
import com.prinetix.touchpomarketplace.livedata.ListDbLiveData
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.model.MarketItem.Status
import com.prinetix.touchpomarketplace.model.Message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun marketItem(id: String, versionCode: Int, name: String = id) = MarketItem().also {
    it.id = id
    it.name = name
    it.versionName = "v$versionCode"
    it.versionCode = versionCode
    it.apkUri = "http://127.0.0.1/$id.apk"
}

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * Runs whatever the test posted to the main looper before the test ends.
     */
    @After
    fun deliverPostedForceInstallApps() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun updateDatabaseInsertsUpdatesKeepingLocalStateAndRemoves() {
        // First pass: "a" and "b" with no installed versions; then "a" gets local download state,
        // a path and a flag.
        MarketItem.updateDatabase(listOf(marketItem("a", 1), marketItem("b", 1)), hashMapOf())
        val rowId = MarketItem.getItem("a").apply {
            status = Status.STATUS_DOWNLOADED
            localApkPath = "/downloads/a.apk"
            addFlags(MarketItem.Flag.FLAG_EXTERNAL_INSTALL)
            save()
        }.getId()

        // Second pass: "b" is gone, "a" is server version 2 with 1 installed, and "c" has 3
        // installed.
        MarketItem.updateDatabase(listOf(marketItem("a", 2, "A2"), marketItem("c", 3)), hashMapOf("a" to 1, "c" to 3))

        assertEquals(listOf("a", "c"), MarketItem.getList().map { it.id }.sorted())
        val a = MarketItem.getItem("a")
        // "a" keeps its row id and local state while taking the server's name and version;
        // hasUpdate is true because 2 > 1, and false for "c" because 3 == 3.
        assertEquals(rowId, a.getId())
        assertEquals(listOf("A2", "v2", 2, 1, true), listOf(a.name, a.versionName, a.versionCode, a.installedVersionCode, a.hasUpdate))
        assertTrue(a.isDownloaded && a.localApkPath == "/downloads/a.apk" && a.hasFlag(MarketItem.Flag.FLAG_EXTERNAL_INSTALL))
        assertFalse(MarketItem.getItem("c").hasUpdate)
    }

    @Test
    fun listQueriesReturnTheirRows() {
        MarketItem.updateDatabase(listOf(marketItem("new", 2), marketItem("old", 2), marketItem("busy", 2), marketItem("current", 1)),
            hashMapOf("old" to 1, "busy" to 1, "current" to 1))
        MarketItem.getItem("busy").apply { inProgress = true; status = Status.STATUS_INSTALLING; save() }
        MarketItem.getItem("new").apply { status = Status.STATUS_DOWNLOADING; save() }
        MarketItem.getItem("current").apply { status = Status.STATUS_FAILED; save() }

        // Only "old" is updatable: "new" is not installed, "busy" is in progress and "current" is
        // already at its installed version.
        assertEquals(listOf("old"), MarketItem.getUpdatableApps().map { it.id })
        // Counts "new" (downloading) and "busy" (installing), not "current" (failed).
        assertEquals(2, MarketItem.countDownloadingOrInstallingApps())
        val ids = longArrayOf(MarketItem.getItem("new").getId(), MarketItem.getItem("busy").getId())
        assertEquals(setOf("new", "busy"), MarketItem.getByIdList(ids).map { it.id }.toSet())
        assertTrue(MarketItem.getByIdList(longArrayOf()).isEmpty())
    }

    @Test
    fun updateMessagesReplacesChangedAndDropsDeleted() {
        fun message(id: Long, title: String, deleted: Boolean = false) =
            Message().apply { messageId = id; this.title = title; this.deleted = deleted }
        message(1, "old").apply { displayed = true; save() }
        message(3, "kept").apply { displayed = true; save() }
        message(4, "flagged").apply { flags = 1; save() }
        // As served: no data, and null flags and deleted.
        val served = NetworkingHelper.getGson().fromJson(
            """{"message_id":4,"title":"served","flags":null,"deleted":null}""", Message::class.java)

        // Expected: 1 is replaced but stays displayed, 2 is deleted and never added, 3 is deleted
        // and removed, and 4 takes the served title despite null flags and deleted.
        Message.updateMessages(listOf(message(1, "new"), message(2, "unknown", deleted = true), message(3, "kept", deleted = true), served))

        val messages = Message.getList()
        assertEquals(listOf(1L to "new", 4L to "served"), messages.map { it.messageId to it.title })
        assertTrue(messages[0].displayed)
    }

    @Test
    fun savedItemReachesObservedListDbLiveData() {
        val values = mutableListOf<List<MarketItem>>()
        // The query runs in the background, so the test waits for the first emission before saving
        // and then for the list to contain just "a".
        ListDbLiveData(MarketItem::class) { execute() }.observeForever { values += it }
        idleUntil { values.isNotEmpty() }

        marketItem("a", 1).save()

        idleUntil { values.last().map { it.id } == listOf("a") }
    }
}
