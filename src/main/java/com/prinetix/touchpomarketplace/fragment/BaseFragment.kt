/*
 * Base fragment that checks connectivity on every resume and shows a no-network dialog when
 * offline, keeping a reference to that dialog. The positive button opens Wi-Fi settings. The
 * negative button dismisses the dialog and checks again, which may show a new one. Cancelling
 * dismisses it and finishes the host activity. Only callbacks carrying the no-network request code
 * are acted on.
 */
package com.prinetix.touchpomarketplace.fragment

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.avast.android.dialogs.iface.INegativeButtonDialogListener
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener
import com.prinetix.touchpomarketplace.helper.DialogHelper
import com.prinetix.touchpomarketplace.helper.NetworkHelper

abstract class BaseFragment : Fragment(), IPositiveButtonDialogListener, INegativeButtonDialogListener, ISimpleDialogCancelListener {

    private var noConnectionDialog: DialogFragment? = null

    override fun onResume() {
        super.onResume()
        // Picks up a dialog already shown under this tag, for example after the fragment is
        // recreated, so the button handlers can still dismiss it; null if there is none.
        noConnectionDialog = parentFragmentManager.findFragmentByTag("no_network") as? DialogFragment
        checkDeviceOnline()
    }

    override fun onPositiveButtonClicked(requestCode: Int, data: Bundle?) {
        // Only NO_NETWORK_DIALOG_REQUEST_CODE is handled; callbacks from other dialogs are ignored.
        if (requestCode == DialogHelper.NO_NETWORK_DIALOG_REQUEST_CODE)
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    override fun onNegativeButtonClicked(requestCode: Int, data: Bundle?) {
        if (requestCode == DialogHelper.NO_NETWORK_DIALOG_REQUEST_CODE) {
            // dismissAllowingStateLoss does not throw if the fragment state has already been
            // saved.
            noConnectionDialog?.dismissAllowingStateLoss()
            noConnectionDialog = null
            checkDeviceOnline()
        }
    }

    override fun onCancelled(requestCode: Int, data: Bundle?) {
        if (requestCode == DialogHelper.NO_NETWORK_DIALOG_REQUEST_CODE) {
            noConnectionDialog?.dismissAllowingStateLoss()
            noConnectionDialog = null
            activity?.finish()
        }
    }

    /**
     * Checks if device has internet.
     * Displays 'No network' dialog if not.
     * @return Return true if device has internet.
     */
    protected open fun checkDeviceOnline(): Boolean {
        if (!NetworkHelper.isDeviceOnline()) {
            showNoNetworkDialog()
            return false
        }
        return true
    }

    private fun showNoNetworkDialog() {
        noConnectionDialog = DialogHelper.showNoConnectionDialog(this)
    }
}
