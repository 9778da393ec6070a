/*
 * Builds and posts the app's notifications: one shared ongoing notification on a silent channel,
 * and message notifications that wait until their display time on a single background thread. A
 * caller passes a Message to scheduleNotification. When its delay runs out, the task posts the
 * message, marks it displayed and saves it, then asks Message for the next one to show and
 * schedules that, so messages form a chain with one pending task at a time. The schedule lock
 * guards the pending future across the caller's thread and the executor thread. On Android O and
 * later, createNotificationChannel has to run first, because both builders name those channel ids.
 */
package com.prinetix.touchpomarketplace.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.prinetix.touchpomarketplace.MarketApplication;
import com.prinetix.touchpomarketplace.R;
import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.activity.MainActivity;
import com.prinetix.touchpomarketplace.activity.StatusBarNotificationActivity;
import com.prinetix.touchpomarketplace.model.Message;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationHelper {
    /**
     * Fixed id returned by getOngoingNotificationId, so every post of the ongoing notification
     * replaces the same entry.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1094;
    /**
     * Each PendingIntent gets its own request code: the content tap and the three buttons.
     * Otherwise the platform could treat two of them as the same intent and reuse one in place of
     * the other.
     */
    private static final int PENDING_INTENT_REQUEST_CODE_CONTENT = 9017;
    private static final int PENDING_INTENT_REQUEST_CODE_POSITIVE = 9018;
    private static final int PENDING_INTENT_REQUEST_CODE_NEGATIVE = 9019;
    private static final int PENDING_INTENT_REQUEST_CODE_NEUTRAL = 9020;
    private static final String CHANNEL_ID = "mrkt";
    private static final String MSG_CHANNEL_ID = "mrkt_msg";
    /**
     * Public so that code outside this class can address a message notification by this tag
     * together with its id.
     */
    public static final String MSG_NOTIFICATION_TAG = "mrkt_msg";
    /**
     * Shared by scheduleNotification and the scheduled task, so a new schedule cannot interleave
     * with a task that is posting and chaining.
     */
    private static final Object LOCK_NOTIFICATION_SCHEDULE = new Object();
    private static NotificationHelper sInstance;
    /**
     * Static and built once on first request, then reused for every later call.
     */
    private static Notification sOngoingNotification;
    /**
     * Single thread, so scheduled message tasks run one after another.
     */
    private final ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> mNotificationFuture;
    /**
     * Random start for message ids, advanced after each post so successive messages get separate
     * entries instead of replacing each other.
     */
    private int mNotificationId = new Random().nextInt();

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized NotificationHelper getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationHelper();
        }
        return sInstance;
    }

    /**
     * Channels exist only on Android O and later; older versions skip this. Once a channel exists,
     * the platform keeps its importance, so changing IMPORTANCE_MIN here does not affect installs
     * that already have it. Messages have their own high-importance channel, so they alert while
     * the ongoing notification stays silent.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MarketApplication c = SingletonsKt.getAppContext();
            // The package name becomes the channel name the user sees in system settings.
            CharSequence name = c.getPackageName();
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
            // If the manager is unavailable, neither channel is created and no error is raised.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                notificationManager.createNotificationChannel(new NotificationChannel(MSG_CHANNEL_ID,
                        c.getString(R.string.messages_title), NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }

    public int getOngoingNotificationId() {
        return ONGOING_NOTIFICATION_ID;
    }

    /**
     * Synchronized so that two threads cannot both build the notification on the first call.
     */
    public synchronized Notification getOngoingNotification() {
        if (sOngoingNotification == null) {
            MarketApplication c = SingletonsKt.getAppContext();
            // Uses the same action and category as a launcher start of MainActivity, for the tap
            // on the ongoing notification.
            Intent actionIntent = new Intent(c, MainActivity.class).setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent activity = PendingIntent.getActivity(c, 0, actionIntent, 0);
            sOngoingNotification = new NotificationCompat.Builder(c, CHANNEL_ID)
                    .setContentTitle(c.getString(R.string.notification_ongoing_title, c.getString(R.string.app_name)))
                    .setSmallIcon(R.drawable.ic_notification_white_36dp)
                    .setColor(ContextCompat.getColor(c, R.color.primary))
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentIntent(activity)
                    .build();
        }
        return sOngoingNotification;
    }

    public void scheduleNotification(Message msg) {
        synchronized (LOCK_NOTIFICATION_SCHEDULE) {
            // A null or already displayed message returns at once and leaves any pending task in
            // place.
            if (msg != null && !msg.displayed) {
                // Only one message waits at a time: a newer call cancels the earlier pending task
                // before scheduling its own.
                if (mNotificationFuture != null) {
                    mNotificationFuture.cancel(true);
                    mNotificationFuture = null;
                }
                long curTime = new Date().getTime();
                // A display date 5000 ms ahead gives a delay of 5000. A date in the past, or no
                // date, gives 0, so the message posts right away.
                long delay = msg.displayDate != null && msg.displayDate.getTime() > curTime
                        ? msg.displayDate.getTime() - curTime
                        : 0;
                // The task takes the lock again, so it posts and chains without interleaving. The
                // nested scheduleNotification call re-enters the same lock, which Java allows. A
                // null next message ends the chain.
                mNotificationFuture = mExecutor.schedule(() -> {
                    synchronized (LOCK_NOTIFICATION_SCHEDULE) {
                        showNotification(msg);
                        scheduleNotification(Message.getMessageToDisplay());
                    }
                }, delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void showNotification(Message msg) {
        MarketApplication appContext = SingletonsKt.getAppContext();
        // Posts on the high-importance message channel, so it alerts, unlike the ongoing one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, MSG_CHANNEL_ID);
        // BigTextStyle lets long message text expand. Auto-cancel removes the entry when the user
        // taps it.
        builder.setSmallIcon(R.drawable.ic_notification_white_36dp)
                .setContentTitle(msg.title)
                .setContentText(msg.message)
                .setColor(ContextCompat.getColor(appContext, R.color.primary))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(SingletonsKt.getAppContext(), PENDING_INTENT_REQUEST_CODE_CONTENT,
                        new Intent(SingletonsKt.getAppContext(), MainActivity.class),
                        0))
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        // Priority is what decides how alerting the notification is before Android O, where
        // channels do not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // Each button is added only when its text is non-empty, so a message shows zero to three
        // actions.
        Message.Data extraData = msg.getData();
        if (extraData != null) {
            if (!TextUtils.isEmpty(extraData.btnPositiveText)) {
                // Passes mNotificationId before the increment below, so each button intent carries
                // the same id this notification is posted with.
                PendingIntent dismissIntentPositive = StatusBarNotificationActivity.getDismissIntent(PENDING_INTENT_REQUEST_CODE_POSITIVE,
                        mNotificationId, extraData.btnPositiveUri);
                builder.addAction(0, extraData.btnPositiveText, dismissIntentPositive);
            }
            if (!TextUtils.isEmpty(extraData.btnNegativeText)) {
                PendingIntent dismissIntentNegative = StatusBarNotificationActivity.getDismissIntent(PENDING_INTENT_REQUEST_CODE_NEGATIVE,
                        mNotificationId, extraData.btnNegativeUri);
                builder.addAction(0, extraData.btnNegativeText, dismissIntentNegative);
            }
            if (!TextUtils.isEmpty(extraData.btnNeutralText)) {
                PendingIntent dismissIntentNeutral = StatusBarNotificationActivity.getDismissIntent(PENDING_INTENT_REQUEST_CODE_NEUTRAL,
                        mNotificationId, extraData.btnNeutralUri);
                builder.addAction(0, extraData.btnNeutralText, dismissIntentNeutral);
            }
        }

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(appContext);
        // Post-increment posts with the current id and then advances it: a message posted as 7
        // leaves 8 for the next one.
        notificationManagerCompat.notify(MSG_NOTIFICATION_TAG, mNotificationId++, builder.build());
        msg.displayed = true;
        // A scheduled display date is kept as it is. Only a message without a date records the
        // posting time.
        if (msg.displayDate == null) {
            msg.displayDate = new Date();
        }
        // Saved before the task asks Message for the next message to display, so the stored
        // displayed flag is already written.
        msg.save();
    }
}
