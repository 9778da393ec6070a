/*
 * Supplies the home screen's market item list from the database and starts installs for it. A
 * package remembered for later is installed by an observer on the next list emission. Each install
 * either posts the package name for the UI to open in the Play Store or hands it to DecisionMaker.
 */
package com.prinetix.touchpomarketplace.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import com.prinetix.touchpomarketplace.helper.DecisionMaker
import com.prinetix.touchpomarketplace.helper.InstallHelper
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.livedata.ListDbLiveData
import com.prinetix.touchpomarketplace.model.MarketItem
import kotlin.concurrent.thread
import timber.log.Timber

class HomeViewModel(private val state: SavedStateHandle) : ViewModel() {

    companion object {
        private const val STATE_PACKAGE_TO_INSTALL = "package_to_install"
    }

    // show force install apps only while the installer is installed and no force install app is installed yet
    val packages: LiveData<List<MarketItem>> = InstallHelper.sIsAnyForceInstallAppInstalled.switchMap { appsInstalled ->
        getPackagesLiveData(InstallHelper.isInstallerInstalled() && appsInstalled != true)
    }

    private fun getPackagesLiveData(showForceInstallAppsOnly: Boolean) = ListDbLiveData(MarketItem::class) {
        if (showForceInstallAppsOnly)
            where("force_install = 1")

        // Items with an update come first, then higher installed_version, then by name.
        orderBy("hasUpdate DESC, installed_version DESC, name ASC")
        execute()
    }

    private val rememberedPackageObserver = Observer<List<MarketItem?>?> {
        // Cleared before installing so that later emissions of the list do not start the same
        // install again.
        val packageToInstall = packageToInstallLater ?: return@Observer // nothing to install
        packageToInstallLater = null
        install(packageToInstall)
    }

    private val _packageToInstallInPlayStore = MutableLiveData<String?>()

    /**
     * A ViewModel has no lifecycle owner, so the observer is registered forever and has to be
     * removed in onCleared.
     */
    init {
        packages.observeForever(rememberedPackageObserver)
    }

    override fun onCleared() {
        super.onCleared()
        packages.removeObserver(rememberedPackageObserver)
    }

    /**
     * Kept in the SavedStateHandle so that a pending install survives process recreation.
     */
    var packageToInstallLater: String?
        get() = state.get(STATE_PACKAGE_TO_INSTALL)
        set(value) = state.set(STATE_PACKAGE_TO_INSTALL, value)

    fun install(packageName: String) {
        thread {
            val item = MarketItem.getItem(packageName)

            if (item == null) {
                Timber.i("MarketItem for %s not found. Probably deleted.", packageName)
                return@thread
            }
            item.inProgress = true
            item.save()
            // The Play Store route needs a non-marketplace APK location, an installed Play Store
            // and a Play Store release. postValue is used because this runs on a worker thread.
            if (!PreferencesHelper.isApkLocationMarketplace() && InstallHelper.isPlayStoreInstalled() && item.playStoreReleased) {
                _packageToInstallInPlayStore.postValue(packageName)
            } else {
                DecisionMaker.installApk(packageName)
            }
        }
    }

    val packageToInstallInPlayStore: LiveData<String?> get() = _packageToInstallInPlayStore

    /**
     * Uses setValue, so it must be called on the main thread. Resetting to null keeps a returning
     * observer from getting the old name again.
     */
    fun clearPackageToInstallFromPlayStore() {
        _packageToInstallInPlayStore.value = null
    }
}
