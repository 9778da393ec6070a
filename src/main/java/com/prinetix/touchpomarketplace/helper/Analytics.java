/*
 * Forwards app events and user properties to Firebase Analytics through static methods. initialize
 * must run first: it gets the Firebase instance, sets the user properties from the stored
 * preferences and creates the map that throttling uses. logEvent throws IllegalStateException
 * until then. With throttling on, a repeat of the same event name within 200 ms of the last logged
 * one is dropped.
 */
package com.prinetix.touchpomarketplace.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class Analytics {
    /**
     * Milliseconds that must pass between two logged occurrences of the same event name.
     */
    private static final long EVENT_THRESHOLD = 200;

    private static volatile FirebaseAnalytics sFirebaseAnalytics;

    // Event name -> Timestamp.
    private static volatile HashMap<String, Long> sLastEventOccurrences;

    private Analytics() {
    }

    public synchronized static void initialize(Context context) {
        // The instance is assigned before invalidateUser runs, because invalidateUser writes
        // through it.
        sFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        invalidateUser();
        sLastEventOccurrences = new HashMap<>();
    }

    public synchronized static void setEnabled(boolean enabled) {
        sFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * Reads the current group, refresh rate and root flag from PreferencesHelper each time, so
     * calling it again after they change updates the user properties; it needs initialize to have
     * run.
     */
    public static void invalidateUser() {
        sFirebaseAnalytics.setUserProperty("app_group",
                PreferencesHelper.getAppGroup());

        sFirebaseAnalytics.setUserProperty("refresh_rate",
                String.valueOf(PreferencesHelper.getRefreshRateMinutes()));

        sFirebaseAnalytics.setUserProperty("root_available",
                String.valueOf(PreferencesHelper.isRootAccessAvailable()));
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    /**
     * Both shorter overloads turn throttling on.
     */
    public static void logEvent(String event, Bundle params) {
        logEvent(event, params, true);
    }

    public synchronized static void logEvent(String eventName,
            Bundle params,
            boolean throttle) {
        if (sFirebaseAnalytics == null) {
            throw new IllegalStateException(
                    "FirebaseAnalytics is not initialized. Call Analytics.initialize(context) from "
                            + "your Application class.");
        }

        if (throttle) {
            // Record the event's last occurrence time and abort if it was occurred recently
            // (not enough time elapsed since then).
            long currentTime = SystemClock.uptimeMillis();

            Long lastTimestamp = sLastEventOccurrences.get(eventName);
            if (lastTimestamp != null
                    && currentTime - lastTimestamp < EVENT_THRESHOLD) {
                return;
            }

            sLastEventOccurrences.put(eventName, currentTime);
        }

        // Params are copied into a new bundle, so a null params argument is sent as an empty
        // bundle.
        Bundle bundle = new Bundle();
        if (params != null) {
            bundle.putAll(params);
        }

        sFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Event names passed to logEvent; each name is also the key for throttling.
     */
    public static class Event {
        public static final String CHANGE_APP_GROUP = "change_app_group";
        public static final String FORCE_INSTALL_INSTALL = "force_install_install";
        public static final String FORCE_INSTALL_POSTPONE = "force_install_postpone";
        public static final String OPEN_SETTINGS = "open_settings";
        public static final String CLICK_INSTALL = "click_install";

        public static final String NAVIGATION_HOME = "navigation_home";
        public static final String NAVIGATION_INSTALLED = "navigation_installed";
        public static final String NAVIGATION_ABOUT = "navigation_about";
        public static final String NAVIGATION_MESSAGES = "navigation_messages";
        public static final String NAVIGATION_SETTINGS = "navigation_settings";
    }
}
