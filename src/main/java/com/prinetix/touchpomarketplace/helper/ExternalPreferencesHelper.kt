/*
 * Reads single values by key from another app's preferences content provider. Each property access
 * runs a new query. getCursor scans every row for a matching "key" column and hands back the open
 * cursor on that row. The callers then read its "value" column and close it through use. An absent
 * app, a missing key or any exception falls back to 0 or to the given default.
 */
package com.prinetix.touchpomarketplace.helper

import android.database.Cursor
import android.os.Build
import com.prinetix.touchpomarketplace.appContext
import com.prinetix.touchpomarketplace.provider.PreferencesContentProviderInfo

/**
 * Reads preferences exposed by the PrineTix app through its content provider.
 */
object ExternalPreferencesHelper {

    val branchId: Long
        get() = getLong(PREF_BRANCH_ID)
    val cloudId: Long
        get() = getLong(PREF_CLOUD_ID)
    private val adminEmail: String
        get() = getString(PREF_ADMIN_EMAIL, "not-set")
    /**
     * For example, when PrineTix is not installed this reads "not-set/BID:0/CID:0/DEV:" followed by
     * the device model.
     */
    val userIdentification: String
        get() = adminEmail + "/BID:" + branchId + "/CID:" + cloudId + "/DEV:" + Build.MODEL

    private fun getLong(key: String): Long {
        // The check skips the query entirely when the provider app is absent.
        if (!AppInfoHelper.isPrineTixInstalled()) {
            return 0
        }
        // A null cursor and a thrown exception both end as null here, and the elvis operator turns
        // either into 0.
        return runCatching {
            getCursor(key)?.use { cursor ->
                return@runCatching cursor.getLong(cursor.getColumnIndex("value"))
            }
        }.getOrNull() ?: 0
    }

    private fun getString(key: String, defaultValue: String): String {
        if (!AppInfoHelper.isPrineTixInstalled()) {
            return defaultValue
        }
        return runCatching {
            getCursor(key)?.use { cursor ->
                return@runCatching cursor.getString(cursor.getColumnIndex("value"))
            }
        }.getOrNull() ?: defaultValue
    }

    private fun getBoolean(key: String): Boolean {
        // Only "true", in any letter case, counts as true; the empty default gives false.
        return "true".equals(getString(key, ""), ignoreCase = true)
    }

    private fun getCursor(key: String): Cursor? {
        // The whole table is queried without a selection, and filtering is done by the loop below.
        val cursor = appContext.contentResolver.query(PreferencesContentProviderInfo.CONTENT_URI, null, null, null, null)
        // moveToFirst returns false for an empty result, which goes straight to close.
        if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast) {
            do {
                if (cursor.getString(cursor.getColumnIndex("key")) == key) {
                    // The cursor is returned open and positioned on the matching row, and the
                    // caller must close it.
                    return cursor
                }
                cursor.moveToNext()
            } while (!cursor.isAfterLast)
        }
        // This line is reached when no row matches or the query returned no rows.
        cursor?.close()
        return null
    }

    private const val PREF_ADMIN_EMAIL = "prefAdminEmail"
    private const val PREF_BRANCH_ID = "syncUniquePOSPref"
    private const val PREF_UNIQUE_POS_ID = "syncUniquePOSPref"
    private const val PREF_CLOUD_ID = "syncCloudAccountPref"
}
