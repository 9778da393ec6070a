/*
 * Checks message notifications and the floating notification head. message parses a Message with
 * the app's own Gson, carrying a positive button that links to example.com/<id>. The first test
 * hands two messages to Message.updateMessages, waits until both are notified, then taps them
 * through StatusBarNotificationActivity. The second drives NotificationHeadService by feeding the
 * intents that its static show and hide start into one created service.
 */
package com.prinetix.touchpomarketplace.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.activity.StatusBarNotificationActivity
import com.prinetix.touchpomarketplace.helper.NetworkingHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.model.Message
import com.prinetix.touchpomarketplace.service.NotificationHeadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun message(id: Int, title: String, date: String): Message = NetworkingHelper.getGson().fromJson(
        """{"message_id":$id,"title":"$title","message":"text","display_date":"$date",
           "data":{"btn_positive_text":"Open","btn_positive_uri":"https://example.com/$id"}}""", Message::class.java)

    @Test
    fun oneNotificationPerMessageAndTapCancelsItAndOpensUri() {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        Message.updateMessages(listOf(message(1, "newer", "2020-01-01 12:30:00"), message(2, "older", "2020-01-01 09:00:00")))
        val deadline = System.currentTimeMillis() + 10_000
        // Posting happens off the test thread: this waits up to 10 s for two notifications and no
        // message left to display.
        while ((manager.size() < 2 || Message.getMessageToDisplay() != null) && System.currentTimeMillis() < deadline) Thread.sleep(20)

        // Maps each title to the intent saved in its single action's PendingIntent.
        val tap = manager.allNotifications.associate {
            it.extras.getString(Notification.EXTRA_TITLE) to shadowOf(it.actions.single().actionIntent).savedIntent
        }
        val id = { title: String -> tap.getValue(title).getIntExtra(StatusBarNotificationActivity.EXTRA_NOTIFICATION_ID, -1) }
        // Ids follow display date, not list order: "older" (09:00) gets some n and "newer" (12:30)
        // gets n+1, though "newer" was passed first.
        assertEquals(id("older") + 1, id("newer"))
        // Messages alert (sound, heads-up), unlike the silent ongoing notification.
        assertEquals(listOf(NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH), manager.allNotifications.map {
            app.getSystemService(NotificationManager::class.java).getNotificationChannel(it.channelId).importance })
        assertNull(Message.getMessageToDisplay())

        // Tapping "older" cancels only its notification and opens its button link, example.com/2.
        Robolectric.buildActivity(StatusBarNotificationActivity::class.java, tap.getValue("older")).create()
        assertEquals(listOf("newer"), manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW to "https://example.com/2", it.action to it.dataString)
        }
        // A button link that no installed app opens only dismisses.
        shadowOf(app).checkActivities(true)
        Robolectric.buildActivity(StatusBarNotificationActivity::class.java,
            Intent(tap.getValue("newer")).putExtra(StatusBarNotificationActivity.EXTRA_ACTION_URI, "nothing-opens://1")).create()
        assertEquals(0, manager.size())
    }

    @Test
    fun headShownWithOverlayPermissionAndHiddenWhenNothingDownloads() {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Cleared so nextStartedService is the intent that show() starts.
        shadowOf(app).clearStartedServices()
        NotificationHeadService.show()
        val service = Robolectric.buildService(NotificationHeadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // Without overlay permission, show only toasts and adds no window.
        assertEquals(app.getString(R.string.notification_head_message), ShadowToast.getTextOfLatestToast())
        assertEquals(0, windows.views.size)

        // Runs the static call, then delivers the intent it started to the same service with start
        // id 2.
        fun command(start: () -> Unit) {
            start()
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        }
        ShadowSettings.setCanDrawOverlays(true)
        command { NotificationHeadService.show() }
        assertTrue(windows.views.single().findViewById<android.view.View>(R.id.close) != null)

        // While a saved item is downloading, hide() keeps the head and hide(true) removes it
        // anyway.
        MarketItem().apply { id = "pos"; status = MarketItem.Status.STATUS_DOWNLOADING }.save()
        command { NotificationHeadService.hide() }
        assertEquals(1, windows.views.size)
        command { NotificationHeadService.hide(true) }
        assertEquals(0, windows.views.size)
    }
}
