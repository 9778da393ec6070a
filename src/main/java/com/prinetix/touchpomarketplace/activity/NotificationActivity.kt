/*
 * Shows pending package updates provided by NotificationViewModel and lets the user install them
 * or postpone them. onCreate chooses the layout from two view-model flags, low storage and
 * silent-install availability. Three LiveData observers then keep the screen in step: the
 * countdown text, the package list (which closes the screen once it is empty), and one-off
 * redirects to the Play Store. Both buttons forward to the view model and close the activity.
 */
package com.prinetix.touchpomarketplace.activity

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.view.isVisible
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.adapter.NotificationPackagesAdapter
import com.prinetix.touchpomarketplace.databinding.ActivityNotificationBinding
import com.prinetix.touchpomarketplace.extension.onClick
import com.prinetix.touchpomarketplace.helper.Analytics
import com.prinetix.touchpomarketplace.helper.InstallHelper
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.viewmodel.NotificationViewModel
import timber.log.Timber

/**
 * Notification activity to display new updates.
 */
class NotificationActivity : BaseActivity() {

    private lateinit var binding: ActivityNotificationBinding
    private val viewModel: NotificationViewModel by viewModels()
    /**
     * The adapter is built when the activity is constructed, but its callback reaches the
     * viewModel only when a row is clicked, after onCreate.
     */
    private val adapter: NotificationPackagesAdapter = NotificationPackagesAdapter { packageToInstall ->
        viewModel.updateSinglePackage(packageToInstall)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNotificationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Hidden at first; its real visibility is set after the buttons are wired below.
        binding.install.isVisible = false
        if (viewModel.hasLowStorage) {
            binding.list.isVisible = false
            binding.noSpace.isVisible = true
        } else {
            binding.list.apply {
                setHasFixedSize(true)
                adapter = this@NotificationActivity.adapter
                isVisible = true
            }
            binding.noSpace.isVisible = false
        }

        binding.postpone.onClick { onPostponeClicked() }
        // The postpone label shows the refresh interval only in the state where the install button
        // is visible as well.
        if (viewModel.isSilentInstallAvailable && !viewModel.hasLowStorage) {
            binding.postpone.text = getString(
                R.string.update_dialog_postpone,
                PreferencesHelper.getRefreshRateMinutes()
            )
        }
        binding.install.onClick { onInstallClicked() }
        binding.install.isVisible = viewModel.isSilentInstallAvailable && !viewModel.hasLowStorage

        // Observers are bound to this activity's lifecycle, so updates stop when it is destroyed.
        viewModel.millisUntilInstallationLive.observe(this, this::onMillisUntilInstallationChanged)
        viewModel.packagesToInstall.observe(this, this::onPackagesChanged)
        viewModel.packageToInstallInPlayStore.observe(this, this::onPackageToInstallInPlayStoreChanged)
    }

    private fun onMillisUntilInstallationChanged(millis: Long?) {
        if (millis == null) {
            binding.updateInfo.visibility = View.INVISIBLE
        } else {
            binding.updateInfo.visibility = View.VISIBLE
            // Integer division truncates the value, so 59_900 ms shows as 59 seconds.
            binding.updateInfo.text = getString(R.string.update_info_counter, millis / 1000)
        }
    }

    private fun onPackagesChanged(packages: List<MarketItem>?) {
        // A null or empty list means nothing is left to update, so the screen closes itself.
        if (packages.isNullOrEmpty()) {
            Timber.d("All packages are installed. Finishing…")
            finish()
        } else {
            adapter.setData(packages)
        }
    }

    private fun onPackageToInstallInPlayStoreChanged(packageName: String?) {
        if (packageName == null) {
            return
        }
        // LiveData hands its last value to new observers, for example after recreation. Clearing
        // the value first stops the same Play Store launch from repeating.
        viewModel.clearPackageToInstallFromPlayStore()
        InstallHelper.tryInstallFromPlayStore(this, packageName)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun onPostponeClicked() {
        Analytics.logEvent("force_install_postpone")
        Timber.i("Remind me clicked")
        // Postponing closes the screen straight away.
        viewModel.postpone()
        finish()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun onInstallClicked() {
        Analytics.logEvent("force_install_install")
        Timber.i("Install clicked")
        viewModel.updateAll()
        finish()
    }

}
