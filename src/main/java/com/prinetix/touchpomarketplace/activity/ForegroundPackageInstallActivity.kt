/*
 * Handles requests to install one or more packages in the foreground. It ignores any intent whose
 * action is not the foreground-install action. It collects package names from the intent and
 * either shows ForegroundPackageInstallDialogFragment with them or finishes with a no-package
 * error code.
 */
package com.prinetix.touchpomarketplace.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.prinetix.touchpomarketplace.R
import com.prinetix.touchpomarketplace.fragment.ForegroundPackageInstallDialogFragment
import com.prinetix.touchpomarketplace.helper.ContextHelper
import timber.log.Timber

/**
 * Foreground Install activity to install one or more packages.
 */
class ForegroundPackageInstallActivity : BaseActivity() {

    companion object {
        private const val ACTION_INSTALL_FOREGROUND = "com.prinetix.touchpomarketplace.action.INSTALL_FOREGROUND"

        private const val EXTRA_PACKAGE_NAME = "package_name"
        private const val EXTRA_PACKAGE_NAMES = "package_names"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the dialog itself, so showing it again would
        // stack a duplicate.
        if (savedInstanceState != null) {
            return
        }

        val isForegroundInstall = intent!!.action == ACTION_INSTALL_FOREGROUND
        if (!isForegroundInstall) {
            finish()
            // Zero animations let the activity close without a visible transition.
            overridePendingTransition(0, 0)
            return
        }

        // When neither extra is present, getPackagesToInstall returns a one-element array holding
        // null; filterNotNull removes it, which gives an empty list and the error path.
        val packagesToInstall = intent?.let { getPackagesToInstall(it).filterNotNull() }.orEmpty()
        if (packagesToInstall.isEmpty()) {
            Timber.i("Intent with no package to install.")
            ContextHelper.showToast(R.string.foreground_installation_error_no_packages, Toast.LENGTH_LONG)
            finishWithResult(ForegroundPackageInstallDialogFragment.RESULT_ERROR_NO_PACKAGE)
            return
        }

        ForegroundPackageInstallDialogFragment.show(supportFragmentManager, packagesToInstall)
    }

    /**
     * Data is attached to the result only when it is supplied; in both cases the activity closes
     * without an animation.
     */
    fun finishWithResult(resultCode: Int, data: Intent? = null) {
        if (data != null) {
            setResult(resultCode, data)
        } else {
            setResult(resultCode)
        }
        finish()
        overridePendingTransition(0, 0)
    }

    private fun getPackagesToInstall(intent: Intent): Array<String?> {
        // The array extra wins over the single package-name extra.
        return intent.getStringArrayExtra(EXTRA_PACKAGE_NAMES)
            ?: arrayOf(intent.getStringExtra(EXTRA_PACKAGE_NAME))
    }

}
