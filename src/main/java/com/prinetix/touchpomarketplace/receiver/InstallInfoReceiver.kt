/*
 * Handles install broadcasts. An install_path broadcast is forwarded with its action and extras to
 * ProxyActivity. A finished or failed install of a package that InstallHelper reports as
 * force-install calls invalidateForceAppsInstalled. Other actions are ignored.
 */
package com.prinetix.touchpomarketplace.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.prinetix.touchpomarketplace.activity.ProxyActivity
import com.prinetix.touchpomarketplace.helper.InstallHelper

class InstallInfoReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            "install_path" -> {
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // Activity. With a null context, nothing is started.
                val i = Intent(context, ProxyActivity::class.java).setAction(intent.action).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.extras?.let {
                    i.putExtras(it)
                }
                context?.startActivity(i)
            }
            "install_complete", "install_failed" -> {
                // A missing or blank package name ends handling here.
                val packageName = intent.getStringExtra("extra_package_name")?.takeIf { it.isNotBlank() }
                packageName ?: return
                if (InstallHelper.isForceInstallApp(packageName)) {
                    InstallHelper.invalidateForceAppsInstalled()
                }
            }
        }
    }

}
