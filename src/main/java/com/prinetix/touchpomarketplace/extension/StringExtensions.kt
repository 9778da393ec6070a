/*
 * Builds a package-scheme Uri from a package name string.
 */
package com.prinetix.touchpomarketplace.extension

import android.net.Uri

fun String.toPackageUri(): Uri {
    return Uri.fromParts("package", this, null)
}
