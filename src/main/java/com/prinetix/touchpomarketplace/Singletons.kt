/*
 * Top-level shortcuts to app-wide values; all of them need MarketApplication.onCreate to have set
 * instance first.
 */
package com.prinetix.touchpomarketplace

import android.content.pm.PackageManager
import com.prinetix.touchpomarketplace.helper.ExternalPreferencesHelper

val appContext: MarketApplication
	get() = MarketApplication.instance

/**
 * Read once on first access and cached after that.
 */
val packageManager: PackageManager by lazy {
	appContext.packageManager
}

val packageName: String by lazy {
	appContext.packageName
}

val cloudId: Long
	get() = ExternalPreferencesHelper.cloudId

val branchId: Long
	get() = ExternalPreferencesHelper.branchId
