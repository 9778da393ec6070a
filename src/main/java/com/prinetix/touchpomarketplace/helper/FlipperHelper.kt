package com.prinetix.touchpomarketplace.helper

import android.content.Context
import okhttp3.OkHttpClient

/**
 * Both methods are no-ops and leave the context and client builder untouched.
 */
object FlipperHelper {
	fun start(context: Context) {
		// Intentionally does nothing
	}

	fun addNetworkInterceptor(okHttpClient: OkHttpClient.Builder) {
		// Intentionally does nothing
	}
}
