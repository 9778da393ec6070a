/*
 * Shows dialogs telling the user that something cannot be done yet: no network, missing storage,
 * install or overlay permission, and terms agreement. Most are SimpleDialogFragment instances
 * carrying a request code, or a target fragment plus code, so a listener can tell which dialog was
 * answered; the storage dialog is a plain AlertDialog that acts on its own buttons. The fragment
 * dialogs use showAllowingStateLoss, so showing one after the host saved its state does not throw.
 */
package com.prinetix.touchpomarketplace.helper;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.prinetix.touchpomarketplace.R;

/**
 * Show dialogs that various things cannot be done.
 */

public class DialogHelper {

    /**
     * Request codes 101 to 105 tell the dialogs apart in result callbacks;
     * REQUEST_STORAGE_REQUEST_CODE is shared by both storage dialogs, so their answers look the
     * same to a listener.
     */
    public static final int NO_NETWORK_DIALOG_REQUEST_CODE = 101;
    public static final String NO_NETWORK_DIALOG_TAG = "no_network";
    public static final int OVERLAY_PERMISSION_REQUEST_CODE = 103;
    /**
     * Key of the package name placed in the overlay dialog's data bundle.
     */
    public static final String ARG_PACKAGE_NAME = "package_name";
    public static final int REQUEST_INSTALLATION_REQUEST_CODE = 102;
    public static final int TOS_AGREEMENT_REQUIRED_REQUEST_CODE = 104;
    public static final int REQUEST_STORAGE_REQUEST_CODE = 105;

    /**
     * Answers go to the fragment under NO_NETWORK_DIALOG_REQUEST_CODE, and the tag lets callers
     * find the dialog in the parent fragment manager. Touching outside does not dismiss it.
     */
    public static DialogFragment showNoConnectionDialog(@NonNull Fragment fragment) {
        return SimpleDialogFragment.createBuilder(fragment.requireActivity(), fragment.getParentFragmentManager())
                .setTitle(R.string.error_connection)
                .setMessage(R.string.error_connection_msg_no_network)
                .setPositiveButtonText(R.string.error_connection_btn_wifi_settings)
                .setNegativeButtonText(R.string.retry)
                .setCancelableOnTouchOutside(false)
                .setTargetFragment(fragment, NO_NETWORK_DIALOG_REQUEST_CODE)
                .setTag(NO_NETWORK_DIALOG_TAG)
                .showAllowingStateLoss();
    }

    /**
     * Returns the dialog already shown; OK opens this app's details screen in system settings and
     * Cancel only dismisses.
     */
    public static AlertDialog showAllowStorageDialog(@NonNull Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_storage_permission_title)
                .setMessage(R.string.dialog_storage_permission_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    activity.startActivity(IntentHelper.applicationSettingsIntent());
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    public static void showAllowInstallingDialog(FragmentActivity activity) {
        // From Android O, installing unknown apps is allowed per app rather than by one global
        // setting, so the wording differs.
        final String message = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                activity.getString(R.string.dialog_install_permission_message_pre_oreo) :
                activity.getString(R.string.dialog_install_permission_message);

        // No target fragment is set, so the answer is identified only by
        // REQUEST_INSTALLATION_REQUEST_CODE.
        SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                .setTitle(R.string.dialog_install_permission_title)
                .setMessage(message)
                .setPositiveButtonText(android.R.string.ok)
                .setNegativeButtonText(android.R.string.cancel)
                .setRequestCode(REQUEST_INSTALLATION_REQUEST_CODE)
                .showAllowingStateLoss();
    }

    public static void showAllowAllFileAccessDialog(FragmentActivity activity) {
        SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                .setTitle(R.string.dialog_storage_permission_title)
                .setMessage(activity.getString(R.string.dialog_all_file_access_permission_message, activity.getString(R.string.app_name)))
                .setPositiveButtonText(android.R.string.ok)
                .setNegativeButtonText(android.R.string.cancel)
                .setRequestCode(REQUEST_STORAGE_REQUEST_CODE)
                .showAllowingStateLoss();
    }

    public static void showAllowStoragePermissionDialog(FragmentActivity activity) {
        SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                .setTitle(R.string.dialog_storage_permission_title)
                .setMessage(R.string.dialog_storage_permission_message_simple)
                .setPositiveButtonText(android.R.string.ok)
                .setNegativeButtonText(android.R.string.cancel)
                .setRequestCode(REQUEST_STORAGE_REQUEST_CODE)
                .showAllowingStateLoss();
    }

    public static void showOverlayNotAllowedDialog(Fragment fragment, String packageName) {
        FragmentActivity activity = fragment.getActivity();
        // Returns without showing anything when the fragment is not attached to an activity.
        if (activity == null) {
            return;
        }

        // The package name rides in the dialog's data so the answer handler knows which app it
        // concerns; besides yes and no, the neutral button offers not to install.
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PACKAGE_NAME, packageName);

        SimpleDialogFragment.createBuilder(activity, fragment.getParentFragmentManager())
                .setTitle(R.string.dialog_overlay_not_allowed_title)
                .setMessage(R.string.dialog_overlay_not_allowed_message)
                .setData(bundle)
                .setPositiveButtonText(R.string.dialog_overlay_not_allowed_yes)
                .setNegativeButtonText(R.string.dialog_overlay_not_allowed_no)
                .setNeutralButtonText(R.string.dialog_overlay_not_allowed_dont_install)
                .setTargetFragment(fragment, OVERLAY_PERMISSION_REQUEST_CODE)
                .showAllowingStateLoss();
    }

    public static void showTosAgreementRequiredDialog(FragmentActivity activity) {
        // Only an OK button is offered, answered under TOS_AGREEMENT_REQUIRED_REQUEST_CODE.
        SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager())
                .setTitle(R.string.app_name)
                .setMessage(R.string.tos_dialog_message)
                .setPositiveButtonText(android.R.string.ok)
                .setRequestCode(TOS_AGREEMENT_REQUIRED_REQUEST_CODE)
                .showAllowingStateLoss();
    }
}
