/*
 * Holds one install outcome; compatMode decides which code table turns resultCode into
 * errorMessage, so the same number can read differently in each mode.
 */
package com.prinetix.pminstaller.obj

import com.prinetix.pminstaller.helper.ApkInstallCodes
import com.prinetix.pminstaller.helper.ApkInstallCodesCompat
import kotlin.jvm.JvmStatic

data class PackageInstallResult(val success: Boolean, val resultCode: Int, val compatMode: Boolean) {
    val errorMessage: String
        get() = if (compatMode) {
            ApkInstallCodesCompat.getErrorMessage(resultCode)
        } else {
            ApkInstallCodes.getErrorMessage(resultCode)
        }

    companion object {
        @JvmStatic
        fun createCompatFailure(code: Int): PackageInstallResult {
            return PackageInstallResult(false, code, true)
        }
    }
}
