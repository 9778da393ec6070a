package com.prinetix.pminstaller.cache

import com.prinetix.pminstaller.observer.PackageInstalledObserver
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds observers of committed installs until InstallReceiver gets their result. Ids start at 1,
 * so the receiver's -1 for a missing id never matches.
 */
object InstallObserverCache {
    private val nextId = AtomicLong()
    private val observers = ConcurrentHashMap<Long, PackageInstalledObserver>()

    fun cacheObserver(observer: PackageInstalledObserver): Long {
        val id = nextId.incrementAndGet()
        observers[id] = observer
        return id
    }

    fun getObserver(id: Long): PackageInstalledObserver? = observers[id]

    fun removeObserver(id: Long) {
        observers.remove(id)
    }
}
