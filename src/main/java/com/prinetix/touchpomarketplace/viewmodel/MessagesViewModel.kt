/*
 * Exposes the displayed messages from the database as live data, with the newest display date
 * first.
 */
package com.prinetix.touchpomarketplace.viewmodel

import androidx.lifecycle.ViewModel
import com.prinetix.touchpomarketplace.livedata.ListDbLiveData
import com.prinetix.touchpomarketplace.model.Message

class MessagesViewModel : ViewModel() {

    val messages = ListDbLiveData(Message::class) {
        where("displayed = 1")
        orderBy("displayDate DESC")
        execute()
    }
}
