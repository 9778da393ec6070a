/*
 * Shows the marketplace packages from HomeViewModel in a swipe-to-refresh list. Refreshes go to
 * UpdaterService, and the spinner stops when a local "data_update_finished" broadcast arrives; if
 * that broadcast carries an error, a toast is shown. Install clicks first check the draw-over
 * permission. Without it, a dialog is shown: its positive button stores the package in the view
 * model and opens the overlay settings, while its negative button installs straight away. A
 * package name that the view model posts for the Play Store is cleared in the view model and then
 * handed to InstallHelper.
 */
package com.prinetix.touchpomarketplace.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.adapter.HomePackagesAdapter
import com.prinetix.touchpomarketplace.appContext
import com.prinetix.touchpomarketplace.databinding.FragmentHomeBinding
import com.prinetix.touchpomarketplace.extension.toPackageUri
import com.prinetix.touchpomarketplace.helper.Analytics
import com.prinetix.touchpomarketplace.helper.ContextHelper
import com.prinetix.touchpomarketplace.helper.DialogHelper
import com.prinetix.touchpomarketplace.helper.InstallHelper
import com.prinetix.touchpomarketplace.helper.IntentHelper
import com.prinetix.touchpomarketplace.helper.PermissionsHelper
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import com.prinetix.touchpomarketplace.service.UpdaterService
import com.prinetix.touchpomarketplace.viewmodel.HomeViewModel
import timber.log.Timber

class HomeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    HomePackagesAdapter.Callbacks {

    /**
     * Set in onCreateView and only ever read through safe calls, so callbacks that arrive while no
     * view exists change nothing.
     */
    private var binding: FragmentHomeBinding? = null
    private val viewModel by viewModels<HomeViewModel>()
    /**
     * Created once per fragment instance and attached to each new list in onCreateView, with this
     * fragment receiving its click callbacks.
     */
    private val adapter = HomePackagesAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.setTitle(R.string.app_name)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding = FragmentHomeBinding.inflate(inflater, container, false)
        this.binding = binding

        binding.availableAppsList.setHasFixedSize(true)
        binding.availableAppsList.adapter = adapter

        binding.refresher.setOnRefreshListener(this)
        // The spinner starts on and is turned off only by dataUpdateReceiver, so it keeps spinning
        // until an update-finished broadcast arrives.
        binding.refresher.isRefreshing = true

        // The indefinite snackbar stays on screen until it is dismissed.
        if (PreferencesHelper.hasLowStorage()) {
            Snackbar.make(binding.homeContent, R.string.error_low_space_snackbar, Snackbar.LENGTH_INDEFINITE)
                .show()
        }

        return this.binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.packageToInstallInPlayStore.observe(viewLifecycleOwner,
            this::onPackageToInstallInPlayStoreChanged)

        viewModel.packages.observe(viewLifecycleOwner, this::onPackagesChanged)
    }

    /**
     * Null means no install is pending. Clearing the value before installing means an observer
     * that later receives the latest value again does not start a second install.
     */
    private fun onPackageToInstallInPlayStoreChanged(packageName: String?) {
        if (packageName == null)
            return

        viewModel.clearPackageToInstallFromPlayStore()
        activity?.let { InstallHelper.tryInstallFromPlayStore(it, packageName) }
    }

    /**
     * A null list is treated as empty. For example, an empty list hides the list view and shows
     * the empty view, while any item reverses this.
     */
    private fun onPackagesChanged(packages: List<MarketItem>?) {
        adapter.setData(packages.orEmpty())
        val available = !packages.isNullOrEmpty()

        this.binding?.availableAppsList?.visibility = if (available) View.VISIBLE else View.GONE
        this.binding?.empty?.visibility = if (available) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()

        // This registration is paired with the unregister call in onPause, so the receiver only
        // hears broadcasts while the fragment is resumed.
        val intentFilter = IntentFilter("data_update_finished")
        context?.let {
            LocalBroadcastManager.getInstance(it)
                ?.registerReceiver(dataUpdateReceiver, intentFilter)
        }
    }

    override fun onPause() {
        super.onPause()

        context?.let {
            LocalBroadcastManager.getInstance(it)?.unregisterReceiver(dataUpdateReceiver)
        }
    }

    /**
     * Called for swipes and from checkDeviceOnline, passing true to UpdaterService.checkNow. The
     * spinner is stopped by dataUpdateReceiver, not here.
     */
    override fun onRefresh() {
        UpdaterService.checkNow(true)
    }

    /**
     * The base result is returned unchanged. When it is true, the spinner and the refresh are
     * posted to the refresher view, so they run after the current message instead of inline.
     */
    override fun checkDeviceOnline(): Boolean {
        return super.checkDeviceOnline().also {
            if (it)
                this.binding?.refresher?.post {
                    this.binding?.refresher?.isRefreshing = true
                    onRefresh()
                }
        }
    }

    override fun onPositiveButtonClicked(requestCode: Int, data: Bundle?) {
        when (requestCode) {
            // request code of the overlay-not-allowed dialog
            DialogHelper.OVERLAY_PERMISSION_REQUEST_CODE -> handleOverlayPermissionsRequest(data)
            else -> super.onPositiveButtonClicked(requestCode, data)
        }
    }

    /**
     * The package is kept in the view model so it can be installed later. On versions before M
     * only the package is stored and no settings screen is started.
     */
    private fun handleOverlayPermissionsRequest(data: Bundle?) {
        viewModel.packageToInstallLater = data?.getString("package_name")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            startActivity(IntentHelper.drawOverIntent())
    }

    /**
     * Declining the overlay dialog still installs the package, just without the draw-over
     * permission.
     */
    override fun onNegativeButtonClicked(requestCode: Int, data: Bundle?) {
        when (requestCode) {
            DialogHelper.OVERLAY_PERMISSION_REQUEST_CODE -> data?.getString("package_name")
                ?.let { viewModel.install(it) }
            else -> super.onNegativeButtonClicked(requestCode, data)
        }
    }

    override fun onInstallClicked(packageToInstall: String) {
        Timber.i("Install button clicked, package name = %s", packageToInstall)
        Analytics.logEvent("click_install")
        // Without draw-over permission a dialog asks first; the install then goes through the
        // OVERLAY_PERMISSION_REQUEST_CODE dialog callbacks.
        if (!PermissionsHelper.checkDrawOverPermission()) {
            DialogHelper.showOverlayNotAllowedDialog(this, packageToInstall)
        } else {
            viewModel.install(packageToInstall)
        }
    }

    override fun onItemClicked(packageClicked: String) {
        Timber.i("Opening %s", packageClicked)
        IntentHelper.startDefaultActivityForPackage(context, packageClicked)
    }

    /**
     * A long press opens the system app-details screen for the package, built from its package
     * URI.
     */
    override fun onItemLongClicked(packageLongClicked: String) {
        Timber.i("Going to app settings of %s", packageLongClicked)
        startActivity(Intent()
            .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(packageLongClicked.toPackageUri()))
    }

    /**
     * Any received broadcast stops the spinner. Only an Exception in the "data_update_error" extra
     * goes on to the toast and the log; a missing or other extra returns quietly.
     */
    private val dataUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            this@HomeFragment.binding?.refresher?.isRefreshing = false

            val exception = intent?.getSerializableExtra("data_update_error") as? Exception
                ?: return

            var message = appContext.getString(R.string.error_data_update_failed)
            // With extensive messages on, the exception's string form and its localized message
            // are joined by a newline and inserted into the longer error string.
            if (PreferencesHelper.isExtensiveMessagesAllowed()) {
                val fullMessage = String.format("%s\n%s", exception,
                    exception.localizedMessage)
                message = appContext.getString(R.string.error_data_update_failed_extensive,
                    fullMessage)
            }

            ContextHelper.showToast(message, Toast.LENGTH_LONG)
            Timber.e(exception, "Cannot parse items from MarketplaceAPI")
        }
    }
}
