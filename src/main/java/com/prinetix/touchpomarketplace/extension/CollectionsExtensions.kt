/*
 * Extends LruCache with getOrPut, which on a miss runs defaultValue, stores the result and returns
 * it.
 */
package com.prinetix.touchpomarketplace.extension

import androidx.collection.LruCache

inline fun <K : Any, V : Any> LruCache<K, V>.getOrPut(key: K, defaultValue: () -> V): V {
    var value = get(key)
    if (value == null) {
        value = defaultValue.invoke()
        put(key, value)
    }
    return value
}
