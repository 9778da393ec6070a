/*
 * View click helpers; the long-click listener returns true, so each long click counts as consumed.
 */
package com.prinetix.touchpomarketplace.extension

import android.view.View

inline fun View.onClick(crossinline callback: () -> Unit) {
    setOnClickListener { callback() }
}

inline fun View.onLongClick(crossinline callback: () -> Unit) {
    setOnLongClickListener { callback(); true }
}
