/*
 * Shows the terms of service in a web view and records the user's agreement, or, when started with
 * the ToS action and the metadata-only flag, answers at once with setup status and closes. In the
 * interactive path, the checkbox enables the done button. Pressing done clears the stored
 * requirement, asks the updater to check, may open MainActivity, and then starts
 * RequestPermissionActivity for a result. That permission result code is passed back unchanged as
 * this activity's own result.
 */
package com.prinetix.touchpomarketplace.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.prinetix.touchpomarketplace.activity.result.SetupResultCode
import com.prinetix.touchpomarketplace.databinding.ActivityTosAgreementBinding
import com.prinetix.touchpomarketplace.extension.onClick
import com.prinetix.touchpomarketplace.helper.PermissionsHelper
import com.prinetix.touchpomarketplace.helper.PreferencesHelper
import com.prinetix.touchpomarketplace.helper.RootHelper
import com.prinetix.touchpomarketplace.service.UpdaterService
import com.prinetix.touchpomarketplace.viewmodel.TosAgreementViewModel
import kotlinx.coroutines.flow.collectLatest
import timber.log.Timber

class TosAgreementActivity: BaseActivity() {

    lateinit var binding: ActivityTosAgreementBinding

    private val viewModel: TosAgreementViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent

        // Metadata mode needs all three conditions and returns before the layout is inflated, so
        // binding stays uninitialised and must not be touched on that path.
        if (null != intent &&
            ACTION_TOS_AGREEMENT == intent.action &&
            intent.getBooleanExtra(EXTRA_METADATA_ONLY, false)
        ) {
            retrieveMetadataAndFinish()
            return
        }

        binding = ActivityTosAgreementBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.agreement.setOnCheckedChangeListener { _, isChecked ->
            binding.done.isEnabled = isChecked
        }

        binding.done.onClick { onDoneClicked() }

        // Collection runs only while the activity is started, and collectLatest drops work for an
        // older value when a newer one arrives.
        lifecycleScope.launchWhenStarted {
            viewModel.tosData.collectLatest { data ->
                data?.let {
                    //не используй функцию loadData т.к. она не поддерживает относительные пути для src элементов
                    binding.web.loadDataWithBaseURL(data.baseUrl, data.content, "text/html", "utf-8", data.baseUrl)
                }
                // A null value means the terms are still loading, so the spinner shows and the web
                // view hides; any non-null value swaps them.
                binding.loading.visibility = if (data == null) View.VISIBLE else View.GONE
                binding.web.visibility = if (data == null) View.GONE else View.VISIBLE
            }
        }
    }

    private fun retrieveMetadataAndFinish() {
        val silentInstallAvailable = RootHelper.isSilentInstallAvailable()
        // Agreement is stored inverted as a requirement flag, which onDoneClicked clears, so later
        // metadata calls report true.
        val tosAgreed = !PreferencesHelper.getRequireTosAgreement()
        val installationAllowed = PermissionsHelper.checkRequestInstallPermission()

        Timber.i("%s=%s, %s=%s ,%s=%s", EXTRA_SILENT_INSTALL_AVAILABLE, silentInstallAvailable, EXTRA_TOS_AGREED, tosAgreed, EXTRA_INSTALLATION_ALLOWED, installationAllowed)

        val data = Intent()
            .putExtra(EXTRA_SILENT_INSTALL_AVAILABLE, silentInstallAvailable)
            .putExtra(EXTRA_TOS_AGREED, tosAgreed)
            .putExtra(EXTRA_INSTALLATION_ALLOWED, installationAllowed)
        setResult(SetupResultCode.RESULT_METADATA, data)

        // Finish without a transition animation
        overridePendingTransition(0, 0)

        finish()
    }

    private fun onDoneClicked() {
        if (!binding.agreement.isChecked) {
            // Kept as a guard even though the checkbox listener already disables the button when
            // unchecked; it ends the flow with an error code.
            finishWithResult(SetupResultCode.RESULT_ERROR_TOS_NOT_AGREED)
            return
        }

        PreferencesHelper.setPrefRequireTosAgreement(false)
        UpdaterService.checkNow()

        val intent = intent
        // The extra defaults to true on Lollipop and above, or when the activity was not opened
        // with the ToS action; for example, below Lollipop with that action and no extra,
        // MainActivity is not started.
        val isDownloadAndTosStarter =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || null == intent || ACTION_TOS_AGREEMENT != intent.action
        if (null != intent && intent.getBooleanExtra(EXTRA_OPEN_MAIN_ACTIVITY, isDownloadAndTosStarter)) {
            startActivity(Intent(this, MainActivity::class.java))
        }

        startActivityForResult(
            Intent(this, RequestPermissionActivity::class.java).putExtra(
            EXTRA_OPEN_MAIN_ACTIVITY,
            false
        ), REQUEST_CODE_REQUEST_PERMISSIONS)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the permission request is handled; its result code becomes this activity's result,
        // passing the permission outcome on to the caller.
        if (REQUEST_CODE_REQUEST_PERMISSIONS == requestCode) finishWithResult(resultCode)
    }

    private fun finishWithResult(result: Int) {
        setResult(result)
        finish()
    }

    companion object {
        private const val ACTION_TOS_AGREEMENT: String = "com.prinetix.touchpomarketplace.action.TOS_AGREEMENT"
        private const val EXTRA_METADATA_ONLY: String = "metadata_only"
        private const val EXTRA_SILENT_INSTALL_AVAILABLE: String = "silent_install_available"
        private const val EXTRA_TOS_AGREED: String = "tos_agreed"
        private const val EXTRA_INSTALLATION_ALLOWED: String = "installation_allowed"

        const val REQUEST_CODE_REQUEST_PERMISSIONS: Int = 927
        const val EXTRA_OPEN_MAIN_ACTIVITY: String = "open_main_activity"
    }
}
