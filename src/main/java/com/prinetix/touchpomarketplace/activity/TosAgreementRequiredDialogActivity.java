/*
 * Asks the user to agree to the Terms of Service before continuing, and returns the outcome to its
 * caller as an activity result. With the SHOW_TOS_AGREEMENT_REQUIRED_INFO action it returns
 * RESULT_OK right away when agreement is already stored. Otherwise it shows a DialogHelper dialog.
 * A positive answer starts TosAgreementActivity for a result and passes that result straight back.
 * Cancelling the dialog, or starting without an intent or action, finishes with RESULT_CANCELED.
 */
package com.prinetix.touchpomarketplace.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;

import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.prinetix.touchpomarketplace.helper.DialogHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;

public class TosAgreementRequiredDialogActivity
        extends BaseActivity
        implements IPositiveButtonDialogListener, ISimpleDialogCancelListener {

    public static final String ACTION_SHOW_TOS_AGREEMENT_REQUIRED_INFO =
            "com.prinetix.touchpomarketplace.SHOW_TOS_AGREEMENT_REQUIRED_INFO";

    public static final int REQUEST_CODE_TOS_AGREEMENT = 4857;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Without an intent there is no action to dispatch on, so the screen closes without
        // animation.
        if (intent == null) {
            finishWithResult(Activity.RESULT_CANCELED);
            overridePendingTransition(0, 0);
            return;
        }

        String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            finishWithResult(Activity.RESULT_CANCELED);
            overridePendingTransition(0, 0);
            return;
        }

        // Hiding the action bar leaves only the dialog visible over the blank activity.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        switch (action) {
            case ACTION_SHOW_TOS_AGREEMENT_REQUIRED_INFO:
                if (PreferencesHelper.isTosAgreed()) {
                    // This path does not suppress the closing animation, unlike the early exits
                    // above.
                    finishWithResult(Activity.RESULT_OK);
                    return;
                }
                DialogHelper.showTosAgreementRequiredDialog(this);
                break;
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode, Bundle data) {
        switch (requestCode) {
            // ToS agreement required dialog
            case DialogHelper.TOS_AGREEMENT_REQUIRED_REQUEST_CODE:
                Intent intent = new Intent(this, TosAgreementActivity.class);
                // Sends the same "open_main_activity" key that RequestPermissionActivity reads,
                // set to false.
                intent.putExtra("open_main_activity", false);
                startActivityForResult(intent, REQUEST_CODE_TOS_AGREEMENT);
                break;
        }
    }

    @Override
    public void onCancelled(int requestCode, Bundle data) {
        switch (requestCode) {
            // ToS agreement required dialog
            case DialogHelper.TOS_AGREEMENT_REQUIRED_REQUEST_CODE:
                finishWithResult(Activity.RESULT_CANCELED);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TOS_AGREEMENT:
                // Any result code from TosAgreementActivity, including RESULT_CANCELED, goes to
                // this activity's caller unchanged.
                finishWithResult(resultCode);
                break;
        }
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
