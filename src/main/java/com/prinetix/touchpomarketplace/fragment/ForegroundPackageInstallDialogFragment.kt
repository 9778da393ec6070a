package com.prinetix.touchpomarketplace.fragment

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.activity.ForegroundPackageInstallActivity
import com.prinetix.touchpomarketplace.helper.AppInfoHelper
import com.prinetix.touchpomarketplace.helper.ContextHelper
import com.prinetix.touchpomarketplace.helper.DecisionMaker
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.model.MarketItem
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import timber.log.Timber

class ForegroundPackageInstallDialogFragment : DialogFragment() {
    /**
     * Read once from the arguments; with no arguments it is empty and installation ends with
     * RESULT_ERROR_NO_PACKAGE.
     */
    private val packagesToInstall by lazy {
        arguments?.getStringArrayList(ARG_PACKAGES)
            ?: emptyList()
    }

    private val installedPackages = mutableListOf<String>()
    private val failedPackages = mutableListOf<String>()

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    private var rootView: View? = null
    private var softTimeoutCount = 0

    /**
     * Null when the host is another activity, and then no result is ever set.
     */
    private val installActivity get() = activity as? ForegroundPackageInstallActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register the broadcast receiver for installation events.
        val intentFilter = IntentFilter().apply {
            addAction("install_failed")
            addAction("install_complete")
            addAction(ACTION_HARD_TIMEOUT)
            addAction(ACTION_ALL_INSTALLED)
        }
        LocalBroadcastManager
            .getInstance(requireContext())
            .registerReceiver(receiver, intentFilter)

        beginInstallation()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()

        val alertDialogView = LayoutInflater
            .from(context)
            .inflate(R.layout.dialog_foreground_package_install, null)

        bindView(alertDialogView)

        // Create and return a dialog with the custom view.
        return AlertDialog.Builder(context)
            .setView(alertDialogView)
            .create()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregister receiver.
        LocalBroadcastManager
            .getInstance(requireContext())
            .unregisterReceiver(receiver)

        // Shutdown the executor service, if still running.
        if (!executor.isShutdown)
            // Cancels any pending soft or hard timeout so it cannot fire after the fragment is
            // gone.
            executor.shutdownNow()
    }

    private fun putSuccessfulPackage(packageName: String) {
        Timber.i("Package %s installed.", packageName)
        installedPackages += packageName

        checkInstallationComplete()
    }

    private fun putFailedPackage(packageName: String) {
        Timber.i("Package %s failed.", packageName)
        failedPackages += packageName

        checkInstallationComplete()
    }

    /**
     * Runs after every report and finishes only once reports, successes plus failures, equal the
     * requested count. A package reported twice counts twice, so completion can fire early or
     * never.
     */
    private fun checkInstallationComplete() {
        // Is the installation yet to be complete?
        if (packagesToInstall.size != installedPackages.size + failedPackages.size)
            return

        // Shutdown the executor service, if still running.
        if (!executor.isShutdown)
            // Stops pending timeouts so a later hard timeout cannot finish the activity a second
            // time.
            executor.shutdownNow()

        // Determine the final state of every package through AppInfoHelper.
        val succeededPackages = mutableSetOf<String>()
        // Shadows the field: these lists come from the installed state of each package, not from
        // the reports, so a "complete" report for an app that is not actually installed ends up
        // here.
        val failedPackages = mutableSetOf<String>()
        for (packageName in packagesToInstall)
            if (AppInfoHelper.isAppInstalled(packageName))
                succeededPackages += packageName
            else failedPackages += packageName

        // Were all packages reported as installed?
        if (packagesToInstall.size == installedPackages.size) {
            // Not a single package failed?
            if (failedPackages.isEmpty()) {
                ContextHelper.showToast(R.string.external_install_installed, Toast.LENGTH_SHORT)
                installActivity?.finishWithResult(Activity.RESULT_OK)
            } else {
                val resultData = Intent()
                    .putExtra(EXTRA_SUCCESSFUL_PACKAGES, succeededPackages.toTypedArray())
                    .putExtra(EXTRA_FAILED_PACKAGES, failedPackages.toTypedArray())

                installActivity?.finishWithResult(
                    RESULT_PARTIALLY_INSTALLED,
                    resultData,
                )
            }
        } else if (installedPackages.isNotEmpty()) {
            val resultData = Intent()
                .putExtra(EXTRA_SUCCESSFUL_PACKAGES, succeededPackages.toTypedArray())
                .putExtra(EXTRA_FAILED_PACKAGES, failedPackages.toTypedArray())

            // Installation fails due to insufficient storage?
            if (PreferencesHelper.hasLowStorage())
                resultData.putExtra(EXTRA_LOW_STORAGE, true)

            installActivity?.finishWithResult(
                RESULT_PARTIALLY_INSTALLED,
                resultData,
            )
        } else {
            if (PreferencesHelper.hasLowStorage())
                installActivity?.finishWithResult(
                    RESULT_ERROR_INSTALLATION_FAILED,
                    Intent().putExtra(EXTRA_LOW_STORAGE, true),
                )
            else installActivity?.finishWithResult(RESULT_ERROR_INSTALLATION_FAILED)
        }
    }

    private fun finishWithTimeout() {
        Timber.w("Installation timed out!")

        // Shutdown the executor service, if still running.
        if (!executor.isShutdown)
            executor.shutdownNow()

        // Keep only the reported packages that are actually installed.
        val succeededPackages = installedPackages.filter { AppInfoHelper.isAppInstalled(it) }

        installActivity?.finishWithResult(
            RESULT_ERROR_TIMEOUT,
            Intent().putExtra(EXTRA_SUCCESSFUL_PACKAGES, succeededPackages.toTypedArray()),
        )
    }

    private fun finishWithAllInstalled() {
        Timber.i("All apps installed: (%s).", packagesToInstall)

        // Shutdown the executor service, if still running.
        if (!executor.isShutdown)
            executor.shutdownNow()

        installActivity?.finishWithResult(Activity.RESULT_OK)
    }

    private fun bindView(view: View) {
        rootView = view
    }

    private fun beginInstallation() {
        // Check if there is no package to install.
        if (packagesToInstall.isEmpty()) {
            Timber.i("Intent with no package to install.")
            ContextHelper.showToast(R.string.foreground_installation_error_no_packages, Toast.LENGTH_LONG)

            installActivity?.finishWithResult(RESULT_ERROR_NO_PACKAGE)
            return
        }

        // Start the installation of every APK queued for installation.
        for (packageName in packagesToInstall)
            DecisionMaker.installApk(packageName)
        Timber.i("Installation has begun")

        // Schedule a 10-minute timeout for every package.
        val delay = TIMEOUT_DELAY_PER_PACKAGE_MINUTES * packagesToInstall.size
        executor.schedule(createSoftTimeoutRunnable(), delay, TimeUnit.MINUTES)
    }

    private fun createSoftTimeoutRunnable() = Runnable { onSoftTimeout() }

    /**
     * Runs on the executor thread. The count goes up before the check, so counts 1 to 3 reschedule
     * while anything is in progress, and count 4, or an earlier one with nothing in progress,
     * schedules the hard timeout. With 2 packages and
     * items still in progress, soft timeouts fire at 20, 40, 60 and 80 minutes and the hard
     * timeout at 100.
     */
    private fun onSoftTimeout() {
        val marketItems = packagesToInstall.map { MarketItem.getItem(it) }

        softTimeoutCount++
        Timber.w("Soft timeout #%s.", softTimeoutCount)

        // A missing item counts as still in progress.
        val anyInProgress = marketItems.any { it?.inProgress != false }
        if (anyInProgress && softTimeoutCount <= MAX_SOFT_TIMEOUTS) {
            // Schedule another soft timeout.
            val delay = TIMEOUT_DELAY_PER_PACKAGE_MINUTES * packagesToInstall.size
            executor.schedule(createSoftTimeoutRunnable(), delay, TimeUnit.MINUTES)
        } else {
            // Initiate hard timeout, also when nothing is in progress but some package never
            // reported back.
            val delay = TIMEOUT_DELAY_PER_PACKAGE_MINUTES * packagesToInstall.size
            executor.schedule(hardTimeoutCallback, delay, TimeUnit.MINUTES)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without an action are ignored.
            when (intent.action ?: return) {
                ACTION_ALL_INSTALLED -> finishWithAllInstalled()
                "install_failed" -> {
                    val packageName = intent
                        .getStringExtra("extra_package_name")

                    if (packageName != null)
                        putFailedPackage(packageName)
                }
                "install_complete" -> {
                    val packageName = intent
                        .getStringExtra("extra_package_name")

                    if (packageName != null)
                        putSuccessfulPackage(packageName)
                }
                ACTION_HARD_TIMEOUT -> finishWithTimeout()
            }
        }
    }

    /**
     * Runs on the executor thread, so it only broadcasts. LocalBroadcastManager delivers to the
     * receiver on the main thread, where the lists and the activity are touched.
     */
    private val hardTimeoutCallback = Callable {
        Timber.w("Hard timeout invoked!")

        val context = context

        // Is the fragment still attached? Broadcast the final state.
        if (context != null) {
            // Report completion instead of a timeout when every package is installed.
            val allInstalled = packagesToInstall.all { AppInfoHelper.isAppInstalled(it) }
            val action = if (allInstalled)
                ACTION_ALL_INSTALLED
            else ACTION_HARD_TIMEOUT

            LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(Intent(action))
        }

        context
    }

    companion object {
        private const val ACTION_ALL_INSTALLED = "all_installed"
        private const val ACTION_HARD_TIMEOUT = "hard_timeout"

        /**
         * Each result code sits above RESULT_FIRST_USER and is distinct, so callers can tell them
         * apart from OK and cancel.
         */
        private const val RESULT_PARTIALLY_INSTALLED = Activity.RESULT_FIRST_USER + 4
        private const val RESULT_ERROR_INSTALLATION_FAILED = Activity.RESULT_FIRST_USER + 2
        private const val RESULT_ERROR_TIMEOUT = Activity.RESULT_FIRST_USER + 3
        const val RESULT_ERROR_NO_PACKAGE = Activity.RESULT_FIRST_USER + 1
        private const val EXTRA_SUCCESSFUL_PACKAGES = "successful_packages"
        private const val EXTRA_FAILED_PACKAGES = "failed_packages"
        private const val EXTRA_LOW_STORAGE = "low_storage"

        private const val ARG_PACKAGES = "packages"

        private const val MAX_SOFT_TIMEOUTS = 3
        private const val TIMEOUT_DELAY_PER_PACKAGE_MINUTES = 10L

        fun show(fragmentManager: FragmentManager, packagesToInstall: List<String>) {
            val dialogFragment = ForegroundPackageInstallDialogFragment().apply {
                arguments = Bundle().apply {
                    // Copied into an ArrayList because the Bundle stores only that list type.
                    putStringArrayList(ARG_PACKAGES, ArrayList(packagesToInstall))
                }
                // Back and outside taps cannot dismiss the dialog; only a finished install or a
                // timeout closes it.
                isCancelable = false
            }

            // Show the dialog with the specified packages for installation as arguments.
            dialogFragment.show(fragmentManager, "install-fragment")
        }
    }
}
