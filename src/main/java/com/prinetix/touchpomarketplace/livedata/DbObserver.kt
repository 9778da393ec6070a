/*
 * Turns content-change notices into calls to DbLiveData.reloadData. Its Handler binds to the
 * Looper of the thread that creates the DbLiveData, so that thread needs one.
 */
package com.prinetix.touchpomarketplace.livedata

import android.database.ContentObserver
import android.os.Handler

internal class DbObserver(private val liveData: DbLiveData<*, *>): ContentObserver(Handler()) {

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        liveData.reloadData()
    }

    override fun deliverSelfNotifications(): Boolean = true

}
