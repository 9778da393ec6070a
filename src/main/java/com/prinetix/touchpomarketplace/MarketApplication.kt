/*
 * Sets up process-wide services when the app starts: the security provider, database, crash and
 * log reporting, analytics, notifications, downloads and background services, then the root check
 * and time sync. The companion holds the instance and a foreground flag that activities update
 * from their lifecycle.
 */
package com.prinetix.touchpomarketplace

import android.os.AsyncTask
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import com.activeandroid.ActiveAndroid
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.prinetix.touchpomarketplace.api.OkHttpDownloadClient
import com.prinetix.touchpomarketplace.helper.Analytics
import com.prinetix.touchpomarketplace.helper.AppChannelHelper
import com.prinetix.touchpomarketplace.helper.BugsnagHelper
import com.prinetix.touchpomarketplace.helper.FlipperHelper
import com.prinetix.touchpomarketplace.helper.InstallHelper
import com.prinetix.touchpomarketplace.helper.Loggly
import com.prinetix.touchpomarketplace.helper.NetworkingHelper
import com.prinetix.touchpomarketplace.helper.NotificationHelper
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.helper.TimeSyncHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.service.DownloadService
import com.prinetix.touchpomarketplace.service.InstallService
import com.prinetix.touchpomarketplace.service.UpdaterService
import com.prinetix.touchpomarketplace.task.CheckRootTask
import java.security.Security
import timber.log.Timber

class MarketApplication : MultiDexApplication() {

	override fun onCreate() {
		super.onCreate()
		// Set first so that anything reaching the app through instance during the rest of startup
		// finds it.
		instance = this

		// Position 1 makes the Conscrypt provider the most preferred, so later TLS lookups pick it
		// over the platform ones.
		Security.insertProviderAt(NetworkingHelper.conscryptProvider, 1)
		FlipperHelper.start(this)
		ActiveAndroid.initialize(this, false)
		BugsnagHelper.start(this)
		initLoggly()
		initAnalytics()
		NotificationHelper.getInstance()
			.createNotificationChannel()
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try{
				// Loads AsyncTask's class here on the main thread, so it is initialized from that
				// thread; this runs only below Lollipop.
				@Suppress("DEPRECATION")
				Class.forName("android.os.AsyncTask")
			} catch (e: ClassNotFoundException) {
				e.printStackTrace()
			}
		}
		resolveTosAgreementRequirement()
		val config = PRDownloaderConfig.newBuilder().setHttpClient(OkHttpDownloadClient()).build()
		PRDownloader.initialize(this, config)
		startServices()

		CheckRootTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		// Support is probed only on API 17 and above, and older devices count as unsupported.
		var timeSyncSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
				&& TimeSyncHelper.checkTimeSyncSupport()
		PreferencesHelper.setTimeSyncSupported(timeSyncSupported)
		// On an unsupported device the permission flag is also cleared, so a stored true cannot
		// survive.
		if (!timeSyncSupported) PreferencesHelper.setTimeSyncAllowed(false)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) TimeSyncHelper.startTimeSync()
		AppChannelHelper.clearSupportChannelOnAppStart()
	}

	private fun initLoggly() {
		Timber.plant(ReleaseTree(Log.INFO))
		Loggly.with(this, "YOUR_LOGGLY_TOKEN")
			.tag("marketplace-android")
			.appendDefaultInfo(true)
			.uploadIntervalLogCount(100)
			.uploadIntervalSecs(30 * 60) // 30 Minutes
			.maxSizeOnDisk(250000)
			.init()
	}

	private fun initAnalytics() {
		Analytics.initialize(this)
		// Analytics stays off while a terms agreement is still required.
		if (PreferencesHelper.getRequireTosAgreement()) Analytics.setEnabled(false)
	}

	private fun resolveTosAgreementRequirement() {
		// Decided once; after the flag is stored, later starts keep its value.
		if (PreferencesHelper.isTosRequirementSet()) return

		// Agreement is forced only when MarketItem reports empty and the installer is not
		// installed; if either is present, no agreement is required.
		val forceAgreement = MarketItem.isEmpty() && !InstallHelper.isInstallerInstalled()
		PreferencesHelper.setPrefRequireTosAgreement(forceAgreement)
	}

	private fun startServices() {
		Timber.v("StartingServices")
		// On API 26 and above this uses startForegroundService, so each service must go foreground
		// soon after it starts.
		ContextCompat.startForegroundService(this, DownloadService.newIntent(this))
		ContextCompat.startForegroundService(this, InstallService.newIntent(this))
		if (PreferencesHelper.isNewDmUpdateHandled()) {
            UpdaterService.checkNow()
        }
	}

	companion object {
		lateinit var instance: MarketApplication
			private set

		var isAppInFront: Boolean = false
			private set

		fun activityResumed() {
			isAppInFront = true
		}

		fun activityPaused() {
			isAppInFront = false
		}
	}
}
