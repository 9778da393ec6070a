/*
 * Main screen with a navigation drawer that swaps the home, installed-apps and messages fragments
 * into the container and opens the about dialog or the settings screen. onCreate first sends the
 * user to the terms screen when agreement is still required, then sets up the toolbar and drawer
 * toggle and either shows home on a fresh start or re-checks the saved drawer item.
 * mSelectedMenuId and mAboutDialog are the state kept across recreation through
 * onSaveInstanceState. Each resume sends the user to the permission screen while permissions are
 * still needed.
 */
package com.prinetix.touchpomarketplace.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewKt;

import com.google.android.material.navigation.NavigationView;
import com.prinetix.touchpomarketplace.BuildConfig;
import com.prinetix.touchpomarketplace.R;
import com.prinetix.touchpomarketplace.SingletonsKt;
import com.prinetix.touchpomarketplace.databinding.ActivityMainBinding;
import com.prinetix.touchpomarketplace.fragment.HomeFragment;
import com.prinetix.touchpomarketplace.fragment.InstalledAppsFragment;
import com.prinetix.touchpomarketplace.fragment.MessagesFragment;
import com.prinetix.touchpomarketplace.helper.Analytics;
import com.prinetix.touchpomarketplace.helper.AppInfoHelper;
import com.prinetix.touchpomarketplace.helper.PermissionsHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.service.UpdaterService;

import java.text.DateFormat;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bundle key for the id of the checked drawer item.
     */
    private static final String STATE_NAV_MENU_ID = "menu_id";
    /**
     * Bundle key set to true only while the about dialog is showing.
     */
    private static final String STATE_ABOUT_DIALOG = "about_dialog";

    private ActivityMainBinding mBinding;
    ActionBarDrawerToggle mDrawerToggle;

    /**
     * Id of the drawer item whose screen is shown, 0 until one is chosen; the about and settings
     * items are never stored here because they do not replace the fragment.
     */
    protected int mSelectedMenuId = 0;

    private AlertDialog mAboutDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Redirects before any view is inflated, so mBinding stays null on this path, which is why
        // onDestroy checks it; the zero transition hides the switch.
        if (PreferencesHelper.getRequireTosAgreement()) {
            startActivity(new Intent(this, TosAgreementActivity.class));
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        mBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());

        setSupportActionBar(mBinding.toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mDrawerToggle = new ActionBarDrawerToggle(this, mBinding.drawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // Posted so syncState runs once the drawer layout has been laid out; the null check covers
        // a toggle that is no longer set when the runnable runs.
        final Runnable syncStateRunnable = () -> {
            if (mDrawerToggle != null) {
                mDrawerToggle.syncState();
            }
        };
        mBinding.drawerLayout.post(syncStateRunnable);

        // On recreation the fragment manager restores the fragments on its own, so only the drawer
        // check mark and the dialog are rebuilt here.
        if (savedInstanceState != null) {
            mSelectedMenuId = savedInstanceState.getInt(STATE_NAV_MENU_ID);

            Menu menu = mBinding.navigation.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == mSelectedMenuId) {
                    item.setChecked(true);
                }
            }

            // Reopens the about dialog that was showing when the state was saved.
            if (savedInstanceState.getBoolean(STATE_ABOUT_DIALOG)) {
                showAboutDialog();
            }
        } else {
            // Fresh start: checks the first drawer item and shows home as a top-level fragment.
            mBinding.navigation.getMenu().getItem(0).setChecked(true);
            replaceFragment(new HomeFragment(), false);
        }

        mBinding.drawerLayout.addDrawerListener(mDrawerToggle);
        mBinding.navigation.setNavigationItemSelectedListener(this);

        // Asks the updater service for an immediate check when this preference is set.
        if (PreferencesHelper.isNewDmUpdateHandled()) {
            UpdaterService.checkNow();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called again after state restore so the toggle's indicator matches whether the drawer is
        // open.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so permissions revoked while the app was away also lead to the
        // permission screen.
        if (PermissionsHelper.showPermissionsRequestActivity()) {
            startActivity(new Intent(this, RequestPermissionActivity.class));
            finish();

            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The dialog stays up while the app is in the background; onDestroy closes it.
        if (mAboutDialog != null && mAboutDialog.isShowing()) {
            outState.putBoolean(STATE_ABOUT_DIALOG, true);
        }

        // Saved even when it is 0, so a restore without a choice checks no item.
        outState.putInt(STATE_NAV_MENU_ID, mSelectedMenuId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed so the dialog's window does not outlive the activity; onSaveInstanceState has
        // already recorded whether to reopen it.
        if (mAboutDialog != null) {
            mAboutDialog.dismiss();
        }

        if (mBinding != null) {
            // mBinding is null when onCreate redirected to the terms screen.
            mBinding.drawerLayout.removeDrawerListener(mDrawerToggle);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise the check mark and mSelectedMenuId move to
        // the first item, since popping a sub-fragment returns to home.
        if (mBinding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            mBinding.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            final MenuItem menuItem = mBinding.navigation.getMenu().getItem(0);
            menuItem.setChecked(true);
            mSelectedMenuId = menuItem.getItemId();

            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer closes for every item, including the one already selected.
        mBinding.drawerLayout.closeDrawer(GravityCompat.START);

        final int id = item.getItemId();
        // Selecting the current screen again does nothing more; for example, tapping home while
        // home is shown returns here.
        if (id == mSelectedMenuId) {
            return true;
        } else if (id != R.id.navigation_about && id != R.id.navigation_settings) {
            mSelectedMenuId = id;
        }

        switch (id) {
            case R.id.navigation_home:
                Analytics.logEvent("navigation_home");
                // The swap runs 250 ms after the drawer begins closing. It pops the current entry,
                // then adds home as a top-level fragment.
                mBinding.drawerLayout.postDelayed(() -> {
                    item.setChecked(true);
                    getSupportFragmentManager().popBackStack();
                    replaceFragment(new HomeFragment(), false);
                }, 250);
                break;
            case R.id.navigation_installed:
                Analytics.logEvent("navigation_installed");
                // Installed apps is added as a sub-fragment, so Back returns to home.
                mBinding.drawerLayout.postDelayed(() -> {
                    item.setChecked(true);
                    getSupportFragmentManager().popBackStack();
                    replaceFragment(new InstalledAppsFragment(), true);
                }, 250);
                break;
            case R.id.navigation_messages:
                Analytics.logEvent("navigation_messages");
                // Messages is also a sub-fragment on the back stack above home.
                mBinding.drawerLayout.postDelayed(() -> {
                    item.setChecked(true);
                    getSupportFragmentManager().popBackStack();
                    replaceFragment(new MessagesFragment(), true);
                }, 250);
                break;
            case R.id.navigation_about:
                Analytics.logEvent("navigation_about");
                // The dialog does not change mSelectedMenuId, so the previous screen stays
                // checked.
                showAboutDialog();
                break;
            case R.id.navigation_settings:
                Analytics.logEvent("navigation_settings");
                // Settings opens as its own activity on top of this one.
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        return true;
    }

    private void showAboutDialog() {
        // Prevents a second dialog when one is already showing, for example after a restore
        // followed by another tap.
        if (mAboutDialog != null && mAboutDialog.isShowing()) {
            return;
        }

        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_about, findViewById(android.R.id.content), false);

        // Formats the build date in the default locale's date style.
        String buildDate = DateFormat.getDateInstance().format(BuildConfig.BUILD_DATE);

        TextView versionText = dialogView.findViewById(R.id.version);
        // A long press on the version line flips the ignored-apps preference and shows or hides
        // its indicator at once, e.g. false becomes true and the indicator appears.
        versionText.setOnLongClickListener(v -> {
            boolean isEnabled = PreferencesHelper.isIgnoredAppsEnabled();
            PreferencesHelper.setIgnoredAppsEnabled(!isEnabled);

            ViewKt.setVisible(dialogView.findViewById(R.id.ignored_apps_enabled), !isEnabled);

            return true;
        });
        versionText.setText(getString(R.string.about_dialog_version, BuildConfig.VERSION_NAME, buildDate));
        ((TextView) dialogView.findViewById(R.id.branch_id)).setText(getString(R.string.about_dialog_branch_id, SingletonsKt.getBranchId()));
        ((TextView) dialogView.findViewById(R.id.cloud_id)).setText(getString(R.string.about_dialog_cloud_id, SingletonsKt.getCloudId()));
        ((TextView) dialogView.findViewById(R.id.device_id)).setText(getString(R.string.about_dialog_device_id, AppInfoHelper.getDeviceUid()));
        // The indicator starts out matching the stored preference.
        ViewKt.setVisible(dialogView.findViewById(R.id.ignored_apps_enabled), PreferencesHelper.isIgnoredAppsEnabled());

        // Both the OK button and cancelling clear mAboutDialog, so a dialog closed by the user is
        // not reopened after recreation.
        mAboutDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setView(dialogView)
                .setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> mAboutDialog = null)
                .setOnCancelListener(dialogInterface -> mAboutDialog = null)
                .create();
        mAboutDialog.show();
    }
}
