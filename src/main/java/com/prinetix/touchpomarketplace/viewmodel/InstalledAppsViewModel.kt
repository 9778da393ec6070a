/*
 * Loads the installed packages together with the ids of market items that are not deletable, and
 * publishes both as one pair.
 */
package com.prinetix.touchpomarketplace.viewmodel

import android.content.pm.PackageInfo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prinetix.touchpomarketplace.helper.AppInfoHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import kotlin.concurrent.thread

class InstalledAppsViewModel : ViewModel() {

    private val _installedPackages = MutableLiveData<Pair<List<PackageInfo>, List<String>>>()

    val installedPackages: LiveData<Pair<List<PackageInfo>, List<String>>> get() = _installedPackages

    fun loadPackages() {
        // Installed packages and not deletable ids are loaded on a background thread
        thread {
            // postValue is needed because this runs on the worker thread. Each call starts a new
            // thread and emits a fresh pair.
            _installedPackages.postValue(AppInfoHelper.getInstalledPackages() to MarketItem.getNotDeletable().map { it.id })
        }
    }
}
