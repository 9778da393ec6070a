/*
 * Builds a ListDbLiveData from a reified model type, so callers pass only the query lambda.
 */
@file:JvmName("ListDbLiveDataKt")

package com.prinetix.touchpomarketplace.livedata

import com.activeandroid.Model
import com.activeandroid.query.From

/**
 * reload is noinline because it is stored in the created object, not called here.
 */
inline fun <reified T: Model> listDbLiveData(noinline reload: From.() -> List<T>): ListDbLiveData<T> {
    return ListDbLiveData(T::class, reload)
}
