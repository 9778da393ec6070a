/*
 * Backs the update screen. It lists market items with pending updates and installs them on request
 * or, with silent install, automatically after a countdown. The remaining time lives in the
 * SavedStateHandle, so a recreated ViewModel resumes it and the UI can observe it. Every user
 * action cancels the countdown first. Play Store installs are signalled through a LiveData event
 * that the UI clears.
 */
package com.prinetix.touchpomarketplace.viewmodel

import android.os.CountDownTimer
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.prinetix.touchpomarketplace.helper.DecisionMaker
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.helper.RootHelper
import com.prinetix.touchpomarketplace.livedata.ListDbLiveData
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.service.UpdaterService
import kotlin.concurrent.thread
import timber.log.Timber

class NotificationViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    val isSilentInstallAvailable = RootHelper.isSilentInstallAvailable()
    /**
     * Both flags are read once at construction and are not refreshed afterwards.
     */
    val hasLowStorage = PreferencesHelper.hasLowStorage()

    private fun getMillisUntilInstallation(): Long {
        // Falls back to 60 seconds when nothing is saved, as on first creation or after
        // cancelTimer stored null.
        return savedStateHandle.get<Long>(STATE_MILLIS_UNTIL_INSTALLATION) ?: 60_000L
    }

    val millisUntilInstallationLive: LiveData<Long> = savedStateHandle.getLiveData(STATE_MILLIS_UNTIL_INSTALLATION, null);

    val packagesToInstall: ListDbLiveData<MarketItem> = ListDbLiveData(MarketItem::class) {
        where("hasUpdate = 1")
        // With the marketplace APK location, only updates that are already downloaded are listed.
        if (PreferencesHelper.isApkLocationMarketplace()) {
            and("status = 'downloaded'")
        }
        if (isSilentInstallAvailable) {
            // With silent install only updates flagged to display the update dialog are listed
            and("displayUpdateDialog = 1")
        }
        orderBy("hasUpdate DESC, name ASC")
        execute()
    }

    /**
     * Empty until the query has delivered, so an updateAll before then installs nothing.
     */
    private val packages: List<MarketItem> get() = packagesToInstall.value ?: emptyList()

    private val _packageToInstallInPlayStore = MutableLiveData<String?>()

    val packageToInstallInPlayStore: LiveData<String?> get() = _packageToInstallInPlayStore

    /**
     * Starts from the saved remaining time and ticks every second. For example, 42_000 saved gives
     * a 42 s countdown.
     */
    private var timer = object : CountDownTimer(getMillisUntilInstallation(), 1000) {

        override fun onTick(millisUntilFinished: Long) {
            // Keep the remaining time in the saved state
            savedStateHandle.set(STATE_MILLIS_UNTIL_INSTALLATION, millisUntilFinished)
        }

        override fun onFinish() {
            updateAll()
        }
    }

    init {
        // Without silent install, or with low storage, the countdown never runs and installing
        // waits for the user.
        if (isSilentInstallAvailable && !hasLowStorage) {
            timer.start()
        }
    }

    fun updateAll() {
        cancelTimer()
        // Ids are read from the current list snapshot and installed one by one on the calling
        // thread.
        packages.map { it.id }.forEach(DecisionMaker::installApk)
    }

    fun updateSinglePackage(packageName: String) {
        cancelTimer()
        thread {
            val item = MarketItem.getItem(packageName)
            if (item == null) {
                Timber.i("MarketItem for $packageName not found. Probably deleted.")
                return@thread
            }
            item.inProgress = true
            item.save()
            if (!PreferencesHelper.isApkLocationMarketplace() && item.playStoreReleased) {
                _packageToInstallInPlayStore.postValue(packageName)
            } else {
                DecisionMaker.installApk(packageName)
            }
        }
    }

    fun clearPackageToInstallFromPlayStore() {
        _packageToInstallInPlayStore.value = null
    }

    fun postpone() {
        cancelTimer()
        UpdaterService.postponeCheck()
    }

    private fun cancelTimer() {
        timer.cancel()
        // Storing null makes the next countdown start at 60 seconds and sends null to
        // millisUntilInstallationLive observers.
        savedStateHandle.set(STATE_MILLIS_UNTIL_INSTALLATION, null)
    }

    override fun onCleared() {
        super.onCleared()
        cancelTimer()
    }

    companion object {
        private const val STATE_MILLIS_UNTIL_INSTALLATION = "millis_until_installation"
    }
}
