package com.prinetix.touchpomarketplace.helper

import java.util.UUID

/**
 * Sets up and provides a persistent device UID.
 */
internal object DeviceUidHelper {
    /**
     * This is computed once, on first access. A missing or blank stored UID is replaced by a new
     * random one, which is then saved.
     */
    val deviceUid = PreferencesHelper.getDeviceUid().let { uid ->
        when {
            uid.isNullOrBlank() -> UUID.randomUUID().toString().also {
                PreferencesHelper.setDeviceUid(it)
            }
            else -> uid
        }
    }
}
