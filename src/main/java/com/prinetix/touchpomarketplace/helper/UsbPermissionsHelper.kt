package com.prinetix.touchpomarketplace.helper

import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.bugsnag.android.Bugsnag
import com.prinetix.touchpomarketplace.MarketApplication
import com.prinetix.touchpomarketplace.enum_.UsbPermissionRequestResult
import com.prinetix.touchpomarketplace.packageManager
import timber.log.Timber

/**
 * Helper methods for managing USB permissions
 */
object UsbPermissionsHelper {
    /**
     * Add USB permissions for a given App package if any input matches a connected device
     * @param vendorId Vendor ID of the target device.
     * @param productId Product ID of the target device.
     * @param packageForPermission Package name for the target App.
     * @param setDevice Adds the given permissions as default, so no dialog is shown each time.
     * @return Result code for the action
     */
    fun addPermissions(
        vendorId: Int?,
        productId: Int?,
        packageForPermission: String,
        setDevice: Boolean
    ): UsbPermissionRequestResult = runCatching {
        // A null ID acts as a wildcard. With both null every connected device would match, so the
        // request is refused.
        if (vendorId == null && productId == null) {
            Timber.d("Missing devices info for USB permissions grant request")
            return UsbPermissionRequestResult.RESULT_MISSING_DEVICE_INFO
        }

        val usbManager = ContextCompat.getSystemService(MarketApplication.instance, UsbManager::class.java)
            ?: return UsbPermissionRequestResult.RESULT_FAILURE

        // Every connected device that agrees with the given IDs matches, so one call may grant
        // several devices.
        val devices = usbManager.deviceList.values.filter {
            (vendorId == null || vendorId == it.vendorId) &&
                (productId == null || productId == it.productId)
        }

        if (devices.isEmpty()) {
            UsbPermissionRequestResult.RESULT_DEVICE_NOT_FOUND
        } else {
            // getApplicationInfo throws NameNotFoundException for an unknown package, which is
            // reported as RESULT_APP_NOT_FOUND. uid comes from this ApplicationInfo.
            with(packageManager.getApplicationInfo(packageForPermission, 0)) {
                devices.forEach { device ->
                    // Actual action to force permissions to the target device and App
                    grantUsbPermission(device, uid)

                    if (setDevice) {
                        setDevicePackage(device, packageForPermission, uid)
                    }
                }

                UsbPermissionRequestResult.RESULT_GRANTED
            }
        }
    }.onFailure {
        // These returns leave addPermissions directly from the lambda, so getOrThrow is reached
        // only on success.
        if (it is PackageManager.NameNotFoundException) {
            Timber.w("USB permissions grant request - target app not found: $packageForPermission")
            return UsbPermissionRequestResult.RESULT_APP_NOT_FOUND
        } else {
            Bugsnag.notify(it)
            return UsbPermissionRequestResult.RESULT_FAILURE
        }
    }.getOrThrow()

    /**
     * Sets a default package for the USB device through the hidden IUsbManager API
     * @param desiredDevice [UsbDevice] to add the permissions to.
     * @param packageForPermission Package name that we want to set as the default.
     * @param uid UID for the target package.
     */
    private fun setDevicePackage(
        desiredDevice: UsbDevice,
        packageForPermission: String,
        uid: Int
    ) {
        // These hidden framework classes are reached by reflection. A missing class or method, or
        // an exception from the call, throws and is reported as RESULT_FAILURE.
        val iUsbManager = Class.forName("android.hardware.usb.IUsbManager")
        // The service is looked up again on every call, once per device per action.
        val usbManagerPtr = getUsbManagerInstance()

        val method =
            iUsbManager.getDeclaredMethod(
                "setDevicePackage",
                UsbDevice::class.java,
                String::class.java,
                Int::class.javaPrimitiveType
            )
        method.isAccessible = true
        method.invoke(usbManagerPtr, desiredDevice, packageForPermission, uid)
    }

    /**
     * Grants USB permissions to a device through the hidden IUsbManager API
     * @param desiredDevice [UsbDevice] to give the permissions to.
     * @param uid UID for the target package.
     */
    private fun grantUsbPermission(desiredDevice: UsbDevice, uid: Int) {
        val iUsbManager = Class.forName("android.hardware.usb.IUsbManager")
        val usbManagerPtr = getUsbManagerInstance()

        val method =
            iUsbManager.getDeclaredMethod(
                "grantDevicePermission",
                UsbDevice::class.java,
                Int::class.javaPrimitiveType
            )
        method.isAccessible = true
        method.invoke(usbManagerPtr, desiredDevice, uid)
    }

    /**
     * Allows to access to the [ServiceManager]'s internal to get the "usb" service.
     */
    private fun getUsbManagerInstance(): Any? {
        val sm = Class.forName("android.os.ServiceManager")
        val method = sm.getDeclaredMethod("getService", String::class.java)
        method.isAccessible = true
        // A null from getService fails this non-null cast and throws, and addPermissions reports
        // that as a failure.
        val binder = method.invoke(null, "usb") as IBinder

        // "$Stub" names the nested class. asInterface wraps the raw binder in an object that
        // implements IUsbManager.
        val iUsbManager = Class.forName("android.hardware.usb.IUsbManager\$Stub")
        val asInterface = iUsbManager.getDeclaredMethod("asInterface", IBinder::class.java)
        asInterface.isAccessible = true
        return asInterface.invoke(null, binder)
    }
}
