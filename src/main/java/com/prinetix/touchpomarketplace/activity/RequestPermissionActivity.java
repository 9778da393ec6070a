/*
 * Shows a setup screen that asks for two permissions: installing packages, and external storage.
 * On Android R and later, the storage permission means all-files access. If both are already
 * granted when the screen opens, it finishes at once. Otherwise each row's button opens a
 * DialogHelper dialog, and onPositiveButtonClicked then sends the user to system settings or the
 * runtime permission prompt. Each resume, and each runtime grant, posts a delayed check that
 * updates the rows and finishes with RESULT_OK once both are held. The "open_main_activity" extra
 * decides whether MainActivity is started on success.
 */
package com.prinetix.touchpomarketplace.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewKt;

import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.prinetix.touchpomarketplace.activity.result.SetupResultCode;
import com.prinetix.touchpomarketplace.databinding.ActivityRequestPermissionBinding;
import com.prinetix.touchpomarketplace.helper.DialogHelper;
import com.prinetix.touchpomarketplace.helper.IntentHelper;
import com.prinetix.touchpomarketplace.helper.PermissionsHelper;
import com.prinetix.touchpomarketplace.helper.RootHelper;

@SuppressWarnings("deprecation")
public class RequestPermissionActivity
        extends BaseActivity
        implements IPositiveButtonDialogListener {

    /**
     * Stays null when onCreate finishes early; finish() there sends the activity straight to
     * onDestroy, so onResume never runs the check that uses it.
     */
    private ActivityRequestPermissionBinding mBinding;

    /**
     * Written only by checkRequestInstallationPermission and read right after it in the posted
     * runnable.
     */
    private boolean hasAllPermissions;

    /**
     * Request code for the runtime storage request made before Android R, matched again in
     * onRequestPermissionsResult.
     */
    private static final int RC_PERM_EXTERNAL_STORAGE = 1;

    private boolean mStartApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent != null) {
            // Defaults to true, so callers that send no extra get MainActivity launched after
            // success.
            mStartApplication = intent.getBooleanExtra("open_main_activity",
                    true);
        }

        // Both granted already: the screen is never inflated and closes without animation.
        if (PermissionsHelper.checkRequestInstallPermission() &&
            PermissionsHelper.checkExternalStoragePermission()) {
            finishWithOkResult(true);
            return;
        }

        mBinding = ActivityRequestPermissionBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        // The install row is hidden when RootHelper reports silent install is available.
        ViewKt.setVisible(mBinding.requestInstallation, !RootHelper.isSilentInstallAvailable());
        mBinding.allowRequestInstallation.setOnClickListener(this::onAllowRequestInstallationClick);

        ViewKt.setVisible(mBinding.requestStorage, !PermissionsHelper.checkExternalStoragePermission());
        mBinding.allowStorageAccess.setOnClickListener(this::onAllowRequestStorageClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume posts the check again.
        mHandler.removeCallbacks(mCheckPermissionsRunnable);
    }

    @Override
    public void onBackPressed() {
        // The caller gets code 4 from SetupResultCode instead of RESULT_OK or RESULT_CANCELED.
        setResult(SetupResultCode.RESULT_ERROR_PERMISSIONS_NOT_GIVEN);
        super.onBackPressed();
    }

    private final Runnable mCheckPermissionsRunnable = new Runnable() {
        @Override
        public void run() {
            // Refreshes both rows, checkmark shown and button hidden, and sets hasAllPermissions
            // from the current state.
            checkRequestInstallationPermission();

            if (hasAllPermissions) {
                // Passing false keeps the normal close animation, unlike the immediate finish in
                // onCreate.
                finishWithOkResult(false);
            }
        }
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private void checkPermissions() {
        // Runs 350 ms later on the main thread. A check still waiting is replaced, so a grant
        // followed by a resume finishes only once.
        mHandler.removeCallbacks(mCheckPermissionsRunnable);
        mHandler.postDelayed(mCheckPermissionsRunnable, 350);
    }

    private void checkRequestInstallationPermission() {
        boolean hasInstallPermissions = PermissionsHelper.checkRequestInstallPermission();

        // setInvisible keeps the button's space in the layout, so the row does not shift when the
        // checkmark appears.
        ViewKt.setInvisible(mBinding.allowRequestInstallation, hasInstallPermissions);
        ViewKt.setVisible(mBinding.requestInstallationAllowed, hasInstallPermissions);

        boolean hasExternalStoragePermission = PermissionsHelper.checkExternalStoragePermission();

        ViewKt.setInvisible(mBinding.allowStorageAccess, hasExternalStoragePermission);
        ViewKt.setVisible(mBinding.requestStorageAllowed, hasExternalStoragePermission);

        hasAllPermissions = hasInstallPermissions && hasExternalStoragePermission;
    }

    private void onAllowRequestInstallationClick(View v) {
        DialogHelper.showAllowInstallingDialog(this);
    }

    private void onAllowRequestStorageClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DialogHelper.showAllowAllFileAccessDialog(this);
        } else {
            DialogHelper.showAllowStoragePermissionDialog(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == RC_PERM_EXTERNAL_STORAGE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // When the system will not show a rationale, such as after repeated denials, the
                // app's own storage dialog is shown instead; when a rationale would be shown, a
                // denial does nothing.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogHelper.showAllowStorageDialog(this);
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant does not end the activity directly; it goes through the same delayed
                // check as a resume.
                checkPermissions();
            }
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode, Bundle data) {
        switch (requestCode) {
            // allow installing dialog
            case DialogHelper.REQUEST_INSTALLATION_REQUEST_CODE:
                // After the user returns from the settings screen, onResume runs the check again.
                startActivity(IntentHelper.requestInstallIntent());
                break;
            // allow storage access dialog
            case DialogHelper.REQUEST_STORAGE_REQUEST_CODE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On R and later, all-files access is granted in a settings screen, not by
                    // requestPermissions, so onResume picks up the result.
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } else {
                    // The answer arrives in onRequestPermissionsResult with request code 1.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_PERM_EXTERNAL_STORAGE);
                }
                break;
        }
    }

    private void finishWithOkResult(boolean withoutAnimation) {
        setResult(Activity.RESULT_OK);
        finish();

        if (withoutAnimation) {
            // Must follow finish() to suppress the closing transition.
            overridePendingTransition(0, 0);
        }

        if (mStartApplication) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }
}
