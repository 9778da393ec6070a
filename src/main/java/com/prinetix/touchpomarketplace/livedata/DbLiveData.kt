/*
 * Keeps a LiveData value in step with one ActiveAndroid table. While it has active observers, it
 * watches the table's content URI and reruns a caller-given query on a background thread whenever
 * the table changes. DbObserver carries change notices into reloadData. onActive also reloads
 * once, so a newly observed instance gets current data.
 */
package com.prinetix.touchpomarketplace.livedata

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import androidx.lifecycle.LiveData
import com.activeandroid.Model
import com.activeandroid.content.ContentProvider
import com.activeandroid.query.From
import com.activeandroid.query.Select
import com.prinetix.touchpomarketplace.appContext
import kotlin.concurrent.thread
import kotlin.reflect.KClass

/**
 * reload receives a new From for the table of type on each run and returns the value that
 * observers will see.
 */
open class DbLiveData<M : Model, RESULT>(private val type: KClass<M>, private val reload: From.() -> RESULT) : LiveData<RESULT>() {

    private val contentObserver = DbObserver(this)

    private val contentResolver: ContentResolver
        get() = appContext.contentResolver

    private val dao: From
        get() = Select().from(type.java)

    private val uri: Uri
        get() = ContentProvider.createUri(type.java, null)

    // One reload at a time, so the value posted last comes from the query that ran last.
    fun reloadData() = thread {
        // Each call starts its own thread and locks on this instance. postValue hands the result
        // to the main thread, where only the latest pending value is delivered.
        synchronized(this) { postValue(reload.invoke(dao)) }
    }

    override fun onActive() {
        super.onActive()
        // The observer is registered with descendants included, so a change under the table's URI
        // also triggers a reload.
        contentResolver.registerContentObserver(uri, true, contentObserver)
        reloadData()
    }

    override fun onInactive() {
        super.onInactive()
        contentResolver.unregisterContentObserver(contentObserver)
    }

}
