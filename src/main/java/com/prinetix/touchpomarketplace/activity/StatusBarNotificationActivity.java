package com.prinetix.touchpomarketplace.activity;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.helper.NotificationHelper;

import timber.log.Timber;

/**
 * Invisible notification-tap target: it cancels the notification, opens its action URI if there is
 * one, then closes without animation.
 */
public class StatusBarNotificationActivity
        extends AppCompatActivity {

    public static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";

    public static final String EXTRA_ACTION_URI = "extra_action_uri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int notificationId = getIntent().getIntExtra(EXTRA_NOTIFICATION_ID, -1);

        // -1 is the default when the extra is absent; in that case nothing is cancelled or opened.
        if (notificationId == -1) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        NotificationManagerCompat.from(this).cancel(NotificationHelper.MSG_NOTIFICATION_TAG, notificationId);

        String actionUri = getIntent().getStringExtra(EXTRA_ACTION_URI);

        // A null or empty URI just dismisses the notification, and so does one no app opens.
        if (!TextUtils.isEmpty(actionUri)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(actionUri));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Timber.w(e, "No app opens %s", actionUri);
            }
        }

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * requestCode is the PendingIntent request code, so different codes give separate
     * PendingIntents. FLAG_CANCEL_CURRENT replaces an earlier one with the same code so the new
     * extras take effect. id is the notification cancelled on tap.
     */
    public static PendingIntent getDismissIntent(int requestCode, int id, String actionUri) {
        Intent intent = new Intent(SingletonsKt.getAppContext(), StatusBarNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(EXTRA_NOTIFICATION_ID, id);
        intent.putExtra(EXTRA_ACTION_URI, actionUri);
        return PendingIntent.getActivity(SingletonsKt.getAppContext(), requestCode, intent,
                                         PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
