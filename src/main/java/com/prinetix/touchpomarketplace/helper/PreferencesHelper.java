/*
 * Typed static access to the app's default SharedPreferences, one getter and usually a setter per
 * key. Each getter passes the default that applies while the key is absent. Every setter commits
 * at once on the calling thread through the private helpers at the bottom. Two settings are stored
 * as strings and parsed to numbers. Setting the terms requirement also switches analytics.
 */
package com.prinetix.touchpomarketplace.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prinetix.touchpomarketplace.SingletonsKt;

import java.util.Date;

import kotlin.text.StringsKt;

public class PreferencesHelper {
    /**
     * Public so other code can read or check these keys directly, for example with
     * isPreferenceExisting.
     */
    public static final String PREF_APP_GROUP = "appGroup";
    public static final String PREF_REFRESH_RATE = "pref_refresh_rate";
    public static final String PREF_DOWNLOADS_RETENTION_PERIOD = "pref_downloads_retention_period";
    private static final String PREF_APK_LOCATION = "apkLocation";
    private static final String PREF_ROOT_ACCESS_AVAILABLE = "pref_has_root";
    private static final String PREF_NOTIFICATION_HEAD_STYLE = "pref_notification_head_style";
    private static final String PREF_NOTIFICATION_HEAD_LOCATION_X = "pref_notification_head_location_x";
    private static final String PREF_NOTIFICATION_HEAD_LOCATION_Y = "pref_notification_head_location_y";
    private static final String PREF_LAST_MALWARE_CHECK_TIME = "pref_last_malware_check_time";
    private static final String PREF_REQUIRE_TOS_AGREEMENT = "pref_require_tos_agreement";
    private static final String PREF_NEW_DM_UPDATE_HANDLED = "pref_new_dm_update_handled";
    private static final String PREF_HAS_LOW_STORAGE = "pref_has_low_storage";
    private static final String PREF_ALLOW_TIME_SYNC = "pref_time_sync";
    private static final String PREF_ALLOW_EXTENSIVE_MESSAGES = "pref_extensive_error_messages";
    private static final String PREF_TIME_SYNC_SUPPORTED = "pref_time_sync_supported";
    private static final String PREF_DEVICE_UID = "device_uid";
    private static final String PREF_LAST_UPDATE = "pref_last_update";
    private static final String PREF_LAST_CHECK = "pref_last_check";
    private static final String PREF_SUPPORT_CHANNEL_SET_TIME = "support_channel_set_time";
    private static final String PREF_IGNORED_APPS_ENABLED = "ignored_apps_enabled";
    private static final String PREF_IGNORED_APPS = "ignored_apps";
    /**
     * Also the default, so an absent apkLocation counts as the marketplace location.
     */
    private static final String VALUE_APK_LOCATION_MARKETPLACE = "1";
    private static final long DEFAULT_REFRESH_RATE_MINUTES = 30;

    /**
     * Any stored value other than "1" returns false.
     */
    public static boolean isApkLocationMarketplace() {
        return getString(PREF_APK_LOCATION, VALUE_APK_LOCATION_MARKETPLACE).equals(VALUE_APK_LOCATION_MARKETPLACE);
    }

    public static void setAppGroup(String appGroup) {
        setString(PREF_APP_GROUP, appGroup);
    }

    public static String getAppGroup() {
        return getString(PREF_APP_GROUP, null);
    }

    /**
     * Stored as a string and parsed, so an absent key gives 30, and a non-numeric value throws
     * NumberFormatException.
     */
    public static long getRefreshRateMinutes() {
        return Long.parseLong(getString(PREF_REFRESH_RATE, Long.toString(DEFAULT_REFRESH_RATE_MINUTES)));
    }

    /**
     * Also stored as a string. An absent key gives 24 hours.
     */
    public static long getDownloadsRetentionPeriodHours() {
        return Long.parseLong(getString(PREF_DOWNLOADS_RETENTION_PERIOD, Long.toString(24)));
    }

    /**
     * Returns 0 when never set, as do the other time getters below.
     */
    public static long getLastUpdate() {
        return getLong(PREF_LAST_UPDATE, 0);
    }

    public static void setLastUpdate(long lastUpdate) {
        setLong(PREF_LAST_UPDATE, lastUpdate);
    }

    public static long getSupportChannelSetTime() {
        return getLong(PREF_SUPPORT_CHANNEL_SET_TIME, 0);
    }

    public static void setSupportChannelSetTime(long time) {
        setLong(PREF_SUPPORT_CHANNEL_SET_TIME, time);
    }

    public static long getLastCheckMillis() {
        return getLong(PREF_LAST_CHECK, 0);
    }

    public static void setLastCheckMillis(long value) {
        setLong(PREF_LAST_CHECK, value);
    }

    public static int getNotificationHeadStyle() {
        return getInt(PREF_NOTIFICATION_HEAD_STYLE, 0);
    }

    public static void setNotificationHeadStyle(int value) {
        setInt(PREF_NOTIFICATION_HEAD_STYLE, value);
    }

    public static int getNotificationHeadLocationX() {
        return getInt(PREF_NOTIFICATION_HEAD_LOCATION_X, 0);
    }

    public static void setNotificationHeadLocationX(int value) {
        setInt(PREF_NOTIFICATION_HEAD_LOCATION_X, value);
    }

    public static int getNotificationHeadLocationY() {
        // Y defaults to 100 while X defaults to 0.
        return getInt(PREF_NOTIFICATION_HEAD_LOCATION_Y, 100);
    }

    public static void setNotificationHeadLocationY(int value) {
        setInt(PREF_NOTIFICATION_HEAD_LOCATION_Y, value);
    }

    /**
     * Never checked gives Date(0), the epoch, which is older than any real check time.
     */
    public static Date getLastMalwareCheckTime() {
        long value = getLong(PREF_LAST_MALWARE_CHECK_TIME, 0);
        return new Date(value);
    }

    /**
     * Stores milliseconds, so the value must not be null.
     */
    public static void setPrefLastMalwareCheckTime(Date value) {
        setLong(PREF_LAST_MALWARE_CHECK_TIME, value.getTime());
    }

    /**
     * Tests only whether the key exists: a stored false still counts as set.
     */
    public static boolean isTosRequirementSet() {
        return getPreferences().getAll().containsKey(PREF_REQUIRE_TOS_AGREEMENT);
    }

    /**
     * Defaults to true, so agreement is required until something stores false.
     */
    public static boolean getRequireTosAgreement() {
        return getBoolean(PREF_REQUIRE_TOS_AGREEMENT, true);
    }

    /**
     * Analytics is switched the opposite way: enabled only once agreement is no longer required.
     */
    public static void setPrefRequireTosAgreement(boolean value) {
        setBoolean(PREF_REQUIRE_TOS_AGREEMENT, value);
        Analytics.setEnabled(!value);
    }

    public static boolean isTosAgreed() {
        return !getRequireTosAgreement();
    }

    public static boolean isNewDmUpdateHandled() {
        return getBoolean(PREF_NEW_DM_UPDATE_HANDLED, false);
    }

    public static void setNewDmUpdateHandled(boolean value) {
        setBoolean(PREF_NEW_DM_UPDATE_HANDLED, value);
    }

    public static boolean isRootAccessAvailable() {
        return getBoolean(PREF_ROOT_ACCESS_AVAILABLE, false);
    }

    public static void setRootAccessAvailable(boolean value) {
        setBoolean(PREF_ROOT_ACCESS_AVAILABLE, value);
    }

    public static boolean hasLowStorage() {
        return getBoolean(PREF_HAS_LOW_STORAGE, false);
    }

    public static void setHasLowStorage(boolean value) {
        setBoolean(PREF_HAS_LOW_STORAGE, value);
    }

    public static boolean isTimeSyncAllowed() {
        return getBoolean(PREF_ALLOW_TIME_SYNC, true);
    }

    public static void setTimeSyncAllowed(boolean value) {
        setBoolean(PREF_ALLOW_TIME_SYNC, value);
    }

    public static boolean isTimeSyncSupported() {
        return getBoolean(PREF_TIME_SYNC_SUPPORTED, true);
    }

    public static void setTimeSyncSupported(boolean value) {
        setBoolean(PREF_TIME_SYNC_SUPPORTED, value);
    }

    public static boolean isExtensiveMessagesAllowed() {
        return getBoolean(PREF_ALLOW_EXTENSIVE_MESSAGES, false);
    }

    public static String getDeviceUid() {
        return getString(PREF_DEVICE_UID, null);
    }

    public static void setDeviceUid(String uid) {
        setString(PREF_DEVICE_UID, uid);
    }

    public static boolean isIgnoredAppsEnabled() {
        return getBoolean(PREF_IGNORED_APPS_ENABLED, false);
    }

    public static void setIgnoredAppsEnabled(boolean value) {
        setBoolean(PREF_IGNORED_APPS_ENABLED, value);
    }

    /**
     * Returns null while the feature is disabled, even if a list is stored.
     */
    public static String getIgnoredApps() {
        if (isIgnoredAppsEnabled()) {
            return getString(PREF_IGNORED_APPS, null);
        }

        return null;
    }

    /**
     * Null when disabled, absent or blank. Splits on commas without trimming, so "a, b" yields "a"
     * and " b".
     */
    public static String[] getIgnoredAppsArray() {
        final String value = getIgnoredApps();
        if (value != null && !StringsKt.isBlank(value)) {
            return value.split(",");
        }

        return null;
    }

    /**
     * True for a key of any type, including one holding a default-equal value.
     */
    public static boolean isPreferenceExisting(String key) {
        return getPreferences().contains(key);
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds another type, which is why
     * string-stored numbers must stay strings.
     */
    private static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    private static void setString(String key, String value) {
        // commit writes to disk synchronously on the calling thread. Its success result is not
        // used, here or in the other setters.
        edit().putString(key, value).commit();
    }

    private static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    private static void setInt(String key, int value) {
        edit().putInt(key, value).commit();
    }

    private static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    private static void setLong(String key, long value) {
        edit().putLong(key, value).commit();
    }

    private static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    private static void setBoolean(String key, boolean value) {
        edit().putBoolean(key, value).commit();
    }

    /**
     * Looked up on every call from the application context, so all helpers share one preferences
     * file.
     */
    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(SingletonsKt.getAppContext());
    }

    private static SharedPreferences.Editor edit() {
        return getPreferences().edit();
    }
}
