/*
 * Result codes for a USB permission request, each with a fixed integer starting at 2.
 */
package com.prinetix.touchpomarketplace.enum_

enum class UsbPermissionRequestResult(val resultCode: Int) {
    RESULT_GRANTED(2),
    RESULT_DEVICE_NOT_FOUND(3),
    RESULT_MISSING_PACKAGE_NAME(4),
    RESULT_MISSING_DEVICE_INFO(5),
    RESULT_MISSING_SYSTEM_PERMISSION(6),
    RESULT_APP_NOT_FOUND(7),
    RESULT_FAILURE(8);
}
