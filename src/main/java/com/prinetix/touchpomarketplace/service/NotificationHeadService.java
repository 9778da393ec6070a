/*
 * Shows a draggable floating view over other apps, driven by show and hide requests that reach
 * this foreground service as intents. The static methods pack a show flag and a force flag into an
 * intent. onCreate prepares one shared set of window layout params, positioned from preferences,
 * and onStartCommand adds or removes the view through the WindowManager. There are two layouts, a
 * full one and a compact one; tapping one swaps it for the other and saves the chosen style. A
 * touch listener moves the window while dragging and stores the final position, so both layouts
 * and later starts reuse it.
 */
package com.prinetix.touchpomarketplace.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.prinetix.touchpomarketplace.MarketApplication;
import com.prinetix.touchpomarketplace.R;
import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.helper.ContextHelper;
import com.prinetix.touchpomarketplace.helper.NotificationHelper;
import com.prinetix.touchpomarketplace.helper.PermissionsHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.helper.RootHelper;
import com.prinetix.touchpomarketplace.model.MarketItem;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import timber.log.Timber;

public class NotificationHeadService extends Service {
    /**
     * Intent extra keys that onStartCommand reads back; a missing key reads as false.
     */
    private static final String EXTRA_SHOW_NOTIFICATION_HEAD = "extra_show_notification_head";
    private static final String EXTRA_FORCE = "extra_force";

    /**
     * Style values persisted in preferences, and onStartCommand treats any stored value other than
     * FULL as compact. With SOURCE retention the annotation only guides lint checks and does not
     * exist at runtime.
     */
    @IntDef({
            NotificationStyle.FULL,
            NotificationStyle.COMPACT,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationStyle {
        int FULL = 0;
        int COMPACT = 1;
    }

    private WindowManager mWindowManager;
    /**
     * Shared by both layouts and changed by the touch listener while dragging, which is why
     * swapping between full and compact keeps the current position.
     */
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * The head currently attached to the window, or null. Both create methods return early while
     * it is set, so at most one head is shown, and removeNotificationHead resets it to null.
     */
    private View mNotificationHeadView;

    /**
     * Each call goes through startForegroundService, so the service is created if needed and then
     * receives the request in onStartCommand.
     */
    public static void show() {
        MarketApplication context = SingletonsKt.getAppContext();
        ContextCompat.startForegroundService(context, newIntent(context, true, false));
    }

    /**
     * Hides only when nothing is downloading or installing; the rule is applied in onStartCommand.
     */
    public static void hide() {
        MarketApplication context = SingletonsKt.getAppContext();
        ContextCompat.startForegroundService(context, newIntent(context, false, false));
    }

    /**
     * With force true, the head is removed even while downloads or installs are still running.
     */
    public static void hide(boolean force) {
        MarketApplication context = SingletonsKt.getAppContext();
        ContextCompat.startForegroundService(context, newIntent(context, false, force));
    }

    private static Intent newIntent(Context context, boolean show, boolean force) {
        return new Intent(context, NotificationHeadService.class)
                .putExtra(EXTRA_SHOW_NOTIFICATION_HEAD, show)
                .putExtra(EXTRA_FORCE, force);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On O and later, a service launched with startForegroundService must call startForeground
        // soon after starting or the system stops it. Below O, ContextCompat starts it as a plain
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationHelper notificationHelper = NotificationHelper.getInstance();
            startForeground(notificationHelper.getOngoingNotificationId(), notificationHelper.getOngoingNotification());
        }

        // Set before any layout is inflated from this context, so the head views resolve
        // attributes against this theme.
        setTheme(R.style.MarketTheme);

        // TYPE_PHONE is not allowed for overlays on O and later, where TYPE_APPLICATION_OVERLAY
        // takes its place.
        final int type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_PHONE
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // WRAP_CONTENT sizes the window to the head view. FLAG_NOT_FOCUSABLE leaves key input with
        // the app underneath, while touches on the head still arrive.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With TOP|START gravity, x and y are offsets from the top-left corner, so the touch
        // listener can add raw screen deltas to them directly.
        mLayoutParams.gravity = Gravity.TOP | Gravity.START;
        mLayoutParams.x = PreferencesHelper.getNotificationHeadLocationX();
        mLayoutParams.y = PreferencesHelper.getNotificationHeadLocationY();

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY, a restart after the process was killed can deliver a null intent,
        // and such a call leaves the head unchanged.
        if (intent != null && intent.getExtras() != null) {
            final boolean hasPermission = PermissionsHelper.checkDrawOverPermission();
            final boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);

            if (intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION_HEAD, false)) {
                if (!hasPermission) {
                    Timber.i("Not showing Notification head because permission to draw over not given.");
                    ContextHelper.showToast(R.string.notification_head_message, Toast.LENGTH_SHORT);
                    return Service.START_STICKY;
                }

                // Restores the style last created, because each create method writes its own style
                // back to preferences.
                final int style = PreferencesHelper.getNotificationHeadStyle();
                if (style == NotificationStyle.FULL) {
                    createFullNotificationHead();
                } else {
                    createCompactNotificationHead();
                }
            } else {
                if (!hasPermission) {
                    Timber.i("Not hiding Notification head because permission to draw over not given.");
                    return Service.START_STICKY;
                }

                // Only hide when forced or when nothing is downloading/installing anymore
                if (force || (RootHelper.isSilentInstallAvailable()
                        ? MarketItem.countDownloadingOrInstallingApps() == 0
                        : MarketItem.getDownloadingApps().isEmpty())) {
                    // Reached only when forced, or when no app is downloading and, if silent
                    // install is available, none is installing either.
                    removeNotificationHead(null);
                }
            }
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the head so no window stays attached after the service stops.
        removeNotificationHead(null);
    }

    /**
     * Captures the head view at creation, so a click removes exactly the view it was attached to,
     * whatever mNotificationHeadView holds later.
     */
    private abstract static class OnClickListener implements View.OnClickListener {
        protected final View mHeadView;

        public OnClickListener(View headView) {
            mHeadView = headView;
        }
    }

    private void createFullNotificationHead() {
        if (mNotificationHeadView != null) {
            return;
        }

        // Inflated with a null parent because the window manager hosts it, not a view hierarchy;
        // its window size and position come from mLayoutParams.
        mNotificationHeadView = LayoutInflater.from(this).inflate(R.layout.layout_notification_head, null);
        mWindowManager.addView(mNotificationHeadView, mLayoutParams);

        ImageButton close = mNotificationHeadView.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener(mNotificationHeadView) {
            @Override
            public void onClick(View view) {
                // Removing first clears mNotificationHeadView, which the create call's null guard
                // needs before it will build the other layout.
                removeNotificationHead(mHeadView);
                createCompactNotificationHead();
            }
        });

        mNotificationHeadView.setOnTouchListener(new NotificationHeadTouchListener(mLayoutParams, mWindowManager, mNotificationHeadView));
        // Saved so the next show request reopens the same style.
        PreferencesHelper.setNotificationHeadStyle(NotificationStyle.FULL);
    }

    private void createCompactNotificationHead() {
        if (mNotificationHeadView != null) {
            return;
        }

        mNotificationHeadView = LayoutInflater.from(this).inflate(R.layout.layout_small_notification_head, null);
        mWindowManager.addView(mNotificationHeadView, mLayoutParams);
        mNotificationHeadView.setOnClickListener(new OnClickListener(mNotificationHeadView) {
            @Override
            public void onClick(View view) {
                removeNotificationHead(mHeadView);
                createFullNotificationHead();
            }
        });

        mNotificationHeadView.setOnTouchListener(new NotificationHeadTouchListener(mLayoutParams, mWindowManager, mNotificationHeadView));
        PreferencesHelper.setNotificationHeadStyle(NotificationStyle.COMPACT);
    }

    /**
     * When viewToRemove is the current head, the second removeView finds it already detached and
     * throws IllegalArgumentException, which is swallowed. The finally block still clears the
     * field, so a new head can be created.
     */
    private void removeNotificationHead(View viewToRemove) {
        if (viewToRemove != null) {
            mWindowManager.removeView(viewToRemove);
        }

        if (mNotificationHeadView != null) {
            try {
                mWindowManager.removeView(mNotificationHeadView);
            } catch (IllegalArgumentException ignore) {
            } finally {
                mNotificationHeadView = null;
            }
        }
    }

    /**
     * A non-static inner class, so pxToDp can read the service's display density. It tells a drag
     * from a tap: moves reposition the window, and on release a drag is consumed and saved, while
     * a tap returns false so the view's click listener fires.
     */
    private class NotificationHeadTouchListener implements View.OnTouchListener {
        /**
         * MAX_CLICK_DISTANCE is in dp, to match distance's result; MAX_PRESS_DURATION is in
         * milliseconds.
         */
        private static final int MAX_CLICK_DISTANCE = 8;
        private static final int MAX_PRESS_DURATION = 1000;

        private final WindowManager.LayoutParams mLayoutParams;
        private final WindowManager mWindowManager;
        private final View mNotificationHeadView;

        private long mStartClickTime;

        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        /**
         * Action of the previous event. If it is still ACTION_DOWN on release, no move happened,
         * so the release is a tap.
         */
        private int lastAction;

        public NotificationHeadTouchListener(WindowManager.LayoutParams layoutParams, WindowManager windowManager, View notificationHeadView) {
            mLayoutParams = layoutParams;
            mWindowManager = windowManager;
            mNotificationHeadView = notificationHeadView;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //remember the initial position.
                    initialX = mLayoutParams.x;
                    initialY = mLayoutParams.y;

                    //get the touch location
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();

                    lastAction = event.getAction();
                    mStartClickTime = new Date().getTime();
                    // Returning false on down lets the view's own touch handling track the press,
                    // so a click can still be recognised on release.
                    return false;
                case MotionEvent.ACTION_UP:
                    final long duration = new Date().getTime() - mStartClickTime;

                    // A drag (long or far enough) consumes the event; anything else is treated as a click
                    if (lastAction != MotionEvent.ACTION_DOWN && (duration >= MAX_PRESS_DURATION || !(distance(initialX, initialY, mLayoutParams.x, mLayoutParams.y) < MAX_CLICK_DISTANCE))) {
                        if (lastAction != MotionEvent.ACTION_DOWN) {
                            // Only drags store the position, which onCreate reads back for the
                            // next head.
                            PreferencesHelper.setNotificationHeadLocationX(mLayoutParams.x);
                            PreferencesHelper.setNotificationHeadLocationY(mLayoutParams.y);
                        }

                        lastAction = event.getAction();
                        return true;
                    }

                    lastAction = event.getAction();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    //Calculate the X and Y coordinates of the view.
                    mLayoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                    mLayoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                    //Update the layout with new X & Y coordinates
                    mWindowManager.updateViewLayout(mNotificationHeadView, mLayoutParams);
                    lastAction = event.getAction();
                    return true;
            }
            return false;
        }

        /**
         * Euclidean distance in pixels, converted to dp so the click threshold has the same
         * physical size at any screen density.
         */
        private float distance(float x1, float y1, float x2, float y2) {
            float dx = x1 - x2;
            float dy = y1 - y2;
            float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
            return pxToDp(distanceInPx);
        }

        private float pxToDp(float px) {
            return px / getResources().getDisplayMetrics().density;
        }
    }
}
