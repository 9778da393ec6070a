/*
 * Receives PackageInstaller status broadcasts and routes each one to the observer cached under the
 * id carried in the intent. createIntent caches the observer and stamps that id; onReceive looks
 * it up, waits out user confirmation and releases it once a final status arrives.
 */
package com.prinetix.pminstaller.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.prinetix.pminstaller.cache.InstallObserverCache
import com.prinetix.pminstaller.obj.PackageInstallResult
import com.prinetix.pminstaller.observer.PackageInstalledObserver

class InstallReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		Log.v(TAG, "Installation result received: $intent")
		// A missing status reads as Int.MIN_VALUE, which is never STATUS_SUCCESS, so it arrives as
		// a failure.
		val code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
		val id = intent.getLongExtra(OBSERVER_ID, -1)
		val observer = InstallObserverCache.getObserver(id)
		if (observer == null) {
			Log.e(TAG, "Observer with id $id is not cached.")
			return
		}
		// The installer asks the user first: show its screen and keep the observer for the final
		// result.
		if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			@Suppress("DEPRECATION")
			intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
				?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
			return
		}
		// Removed before notifying, so each id yields only one final result.
		InstallObserverCache.removeObserver(id)
		observer.packageInstalled(PackageInstallResult(code == PackageInstaller.STATUS_SUCCESS, code, false))
	}

	companion object {
		private const val TAG = "InstallReceiver"
		private const val OBSERVER_ID = "com.prinetix.pminstaller.extra.OBSERVER_ID"
		fun createIntent(context: Context, observer: PackageInstalledObserver): Intent {
			val intent = Intent(context, InstallReceiver::class.java)
			val id = InstallObserverCache.cacheObserver(observer)
			intent.putExtra(OBSERVER_ID, id)
			return intent
		}
	}
}
