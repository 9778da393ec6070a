/*
 * Narrows DbLiveData to queries whose result is a list of the watched model type.
 */
package com.prinetix.touchpomarketplace.livedata

import com.activeandroid.Model
import com.activeandroid.query.From
import kotlin.reflect.KClass

class ListDbLiveData<T: Model>(type: KClass<T>, reload: From.() -> List<T>) : DbLiveData<T, List<T>>(type, reload)
