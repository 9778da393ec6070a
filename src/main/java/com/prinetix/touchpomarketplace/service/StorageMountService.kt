/*
 * Gives each client that binds a new MountServiceBinder for mounting and unmounting storage.
 */
package com.prinetix.touchpomarketplace.service

import android.app.Service
import android.content.Intent

class StorageMountService: Service() {

    override fun onBind(intent: Intent?): MountServiceBinder {
        return MountServiceBinder()
    }
}
