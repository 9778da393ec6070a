/*
 * Lets another app ask for USB device permission to be granted to a package, showing no UI and
 * finishing at once with a result code. Every exit sets a result, finishes and suppresses the
 * transition animation. The request is rejected when the action does not match, no package name is
 * known, or the caller or this app lacks either system permission. Otherwise the outcome of
 * UsbPermissionsHelper.addPermissions becomes the result.
 */
package com.prinetix.touchpomarketplace.activity

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import com.prinetix.touchpomarketplace.enum_.UsbPermissionRequestResult
import com.prinetix.touchpomarketplace.helper.UsbPermissionsHelper

class UsbDevicesPermissionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (ACTION_ADD_PERMISSIONS != intent.action) {
            setResult(Activity.RESULT_CANCELED)
            finish()

            // Finish without a transition animation
            overridePendingTransition(0, 0)

            return
        }

        // Falls back to the calling package, which is only known when the activity was started for
        // a result.
        val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME) ?: callingPackage

        if (null == packageName) {
            setResult(UsbPermissionRequestResult.RESULT_MISSING_PACKAGE_NAME.resultCode)
            finish()

            // Finish without a transition animation
            overridePendingTransition(0, 0)

            return
        }

        if (checkCallingOrSelfPermission("android.permission.MANAGE_USERS") != PackageManager.PERMISSION_GRANTED
            || checkCallingOrSelfPermission("android.permission.MANAGE_USB") != PackageManager.PERMISSION_GRANTED) {
            setResult(UsbPermissionRequestResult.RESULT_MISSING_SYSTEM_PERMISSION.resultCode)
            finish()

            // Finish without a transition animation
            overridePendingTransition(0, 0)

            return
        }

        // Missing or non-positive ids become null: an absent extra gives -1 and is dropped, 0 is
        // dropped too, while 4660 passes through.
        val vendorId = intent.getIntExtra(EXTRA_VENDOR_ID, -1).takeIf { it > 0 }
        val productId = intent.getIntExtra(EXTRA_PRODUCT_ID, -1).takeIf { it > 0 }
        // Defaults to true when the caller sends no such extra.
        val setDevicePackage = intent.getBooleanExtra(EXTRA_SET_DEVICE_PACKAGE, true)

        setResult(
            UsbPermissionsHelper
                .addPermissions(
                    vendorId,
                    productId,
                    packageName,
                    setDevicePackage
                ).resultCode)
        finish()

        // Finish without a transition animation
        overridePendingTransition(0, 0)
    }

    companion object {
        const val ACTION_ADD_PERMISSIONS: String = "com.prinetix.touchpomarketplace.action.ADD_USB_PERMISSION"
        const val EXTRA_VENDOR_ID: String = "vendor_id"
        const val EXTRA_PRODUCT_ID: String = "product_id"
        const val EXTRA_PACKAGE_NAME: String = "package_name"
        const val EXTRA_SET_DEVICE_PACKAGE: String = "set_device_package"
    }
}
