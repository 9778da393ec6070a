/*
 * Builds the settings screen from an XML preference resource and connects its entries to stored
 * preferences and background work. onCreate finds the entries, fills in their summaries and
 * installs change and click listeners. The refresh-rate and retention entries are added to or
 * removed from the screen depending on the app group value, so they are kept in fields. A database
 * backup first needs storage access; when that is missing, the grant comes back through
 * onRequestPermissionsResult or onActivityResult before performDatabaseBackup runs. onResume
 * refreshes the downloads-cleanup entry, and a visible storage dialog is recorded on save and
 * shown again when the view state is restored.
 */
package com.prinetix.touchpomarketplace.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.prinetix.touchpomarketplace.R;
import com.prinetix.touchpomarketplace.helper.AppChannelHelper;
import com.prinetix.touchpomarketplace.helper.ContextHelper;
import com.prinetix.touchpomarketplace.helper.DialogHelper;
import com.prinetix.touchpomarketplace.helper.FilesHelper;
import com.prinetix.touchpomarketplace.helper.InstallHelper;
import com.prinetix.touchpomarketplace.helper.PermissionsHelper;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.helper.TimeSyncHelper;
import com.prinetix.touchpomarketplace.service.UpdaterService;
import com.prinetix.touchpomarketplace.task.DatabaseBackupTask;

import java.text.DecimalFormat;

import timber.log.Timber;

public class SettingsFragment extends PreferenceFragment {
    /**
     * One request code serves both the runtime permission request and the all-files-access
     * settings screen, so both result callbacks match on it.
     */
    private static final int RC_PERM_EXTERNAL_STORAGE = 1;

    /**
     * Bundle key for whether the storage dialog was visible when state was saved;
     * onSaveInstanceState writes it and onViewStateRestored reads it.
     */
    private static final String EXTRA_IS_PERMISSION_DIALOG_SHOWING =
            "extra_is_permission_dialog_showing";

    private PreferenceScreen mScreen;

    /**
     * These three entries are held as fields because they may be removed from mScreen, and a
     * removed entry can no longer be found through findPreference when it has to be added back.
     */
    private Preference mRefreshRatePref;
    private Preference mDownloadsRetentionPref;
    private Preference mIgnoredAppsPref;

    /**
     * Set only when the storage dialog is shown, so it stays null until then; onSaveInstanceState
     * checks it for null before asking whether it is showing.
     */
    private AlertDialog mPermissionDeniedDialog;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance, and so its fields, across configuration changes of the
        // host activity.
        setRetainInstance(true);

        addPreferencesFromResource(R.xml.settings);

        mScreen = getPreferenceScreen();

        Preference preferredStorePref = getPreferenceScreen().findPreference("apkLocation");
        // Without the Play Store the preferred-store choice is greyed out and its summary explains
        // why; otherwise it is enabled with its normal summary.
        if(!InstallHelper.isPlayStoreInstalled()){
            preferredStorePref.setEnabled(false);
            preferredStorePref.setSummary(R.string.settings_play_store_not_installed);
        }else{
            preferredStorePref.setEnabled(true);
            preferredStorePref.setSummary(R.string.settings_summary_preferred_store);
        }

        mRefreshRatePref = mScreen.findPreference("pref_refresh_rate");
        mDownloadsRetentionPref = mScreen.findPreference("pref_downloads_retention_period");
        mIgnoredAppsPref = mScreen.findPreference("ignored_apps");

        // Remove ignored apps preference if it's disabled.
        if (!PreferencesHelper.isIgnoredAppsEnabled()) {
            // The field still holds the removed entry, so the change listener below can be set on
            // it without a null check.
            mScreen.removePreference(mIgnoredAppsPref);
        } else {
            setIgnoredAppsSummary(PreferencesHelper.getIgnoredApps());
        }

        // The summary is filled from the stored values at creation; the change listeners below
        // keep it current afterwards.
        mRefreshRatePref.setSummary(getString(
                R.string.settings_refresh_rate_summary,
                PreferencesHelper.getRefreshRateMinutes()));

        mDownloadsRetentionPref.setSummary(getString(
                R.string.settings_downloads_retention_period_summary,
                PreferencesHelper.getDownloadsRetentionPeriodHours()));

        // Update refresh rate depending on what user sets it to.
        mRefreshRatePref.setOnPreferenceChangeListener((preference, newValue) -> {
            // Returning false rejects the edit, so an empty entry leaves the stored refresh rate
            // and the summary unchanged.
            if (newValue == null || TextUtils.isEmpty(newValue.toString())) {
                return false;
            }

            long refreshRate = Long.parseLong(newValue.toString());

            mRefreshRatePref.setSummary(getString(R.string.settings_refresh_rate_summary,
                    refreshRate));

            // Force UpdaterService to reschedule to this new check period.
            UpdaterService.scheduleCheck(refreshRate);

            return true;
        });

        mRefreshRatePref.setOnPreferenceClickListener(preference -> {
            // Move the cursor to the end of the text.
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            String text = editTextPreference.getText();
            if (!TextUtils.isEmpty(text)) {
                editTextPreference.getEditText().setSelection(text.length());
            }

            return true;
        });

        // Same empty-input rule as the refresh rate; the retention period only updates its summary
        // and schedules nothing.
        mDownloadsRetentionPref.setOnPreferenceChangeListener((preference, newValue) -> {
            if (newValue == null || TextUtils.isEmpty(newValue.toString())) {
                return false;
            }

            long retentionPeriod = Long.parseLong(newValue.toString());

            mDownloadsRetentionPref.setSummary(getString(
                    R.string.settings_downloads_retention_period_summary,
                    retentionPeriod));

            return true;
        });

        // Applies the stored group once at creation so the two testing-only entries start in the
        // right state.
        showCheckPeriodPreference(PreferencesHelper.getAppGroup());

        Preference appGroupPref = mScreen.findPreference("appGroup");
        appGroupPref.setOnPreferenceChangeListener((preference, newValue) -> {
            // The new value is applied before it is stored, so the entry visibility follows the
            // group the user just typed.
            showCheckPeriodPreference(newValue.toString());

            if (newValue.toString().equals("support")) {
                AppChannelHelper.INSTANCE.scheduleSupportChannelRemoval();
            }

            return true;
        });

        appGroupPref.setOnPreferenceClickListener(preference -> {
            // Move the cursor to the end of the text.
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            String text = editTextPreference.getText();
            if (!TextUtils.isEmpty(text)) {
                editTextPreference.getEditText().setSelection(text.length());
            }

            return true;
        });

        // Database backup pref click handler.
        Preference databaseBackupPref = mScreen.findPreference("pref_database_backup");
        // Three paths: with storage access the backup runs at once; otherwise access is requested,
        // and the backup starts from the result callback that matches the platform version.
        databaseBackupPref.setOnPreferenceClickListener(preference -> {
            // We don't have an external storage write permission, request it.
            if (!PermissionsHelper.checkExternalStoragePermission()) {
                // On Android 11 and later, broad storage access is granted on a system settings
                // screen rather than through a runtime dialog. Its result arrives in
                // onActivityResult, not onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, RC_PERM_EXTERNAL_STORAGE);
                } else {
                    requestPermissions(
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            RC_PERM_EXTERNAL_STORAGE);
                }
            } else {
                performDatabaseBackup();
            }

            return true;
        });

        // The summary shows the raw stored string of ignored apps exactly as entered.
        mIgnoredAppsPref.setOnPreferenceChangeListener((preference, newValue) -> {
            setIgnoredAppsSummary(newValue.toString());
            return true;
        });

        // Runs last in onCreate, after mScreen has been set.
        setupTimeSyncPref();
    }

    /**
     * Decides whether time sync can be offered, stores that decision through PreferencesHelper,
     * and sets the entry's enabled state, title and summary to match.
     */
    private void setupTimeSyncPref() {
        Preference timeSyncPref = mScreen.findPreference("pref_time_sync");

        // If the entry is missing or of another type, this returns before anything is stored, so
        // the stored support flag keeps its earlier value.
        if (!(timeSyncPref instanceof CheckBoxPreference)) {
            Timber.w("Time sync preference is not a checkbox.");
            return;
        }

        // The && short-circuits, so on versions below JELLY_BEAN_MR1 checkTimeSyncSupport is never
        // called.
        boolean timeSyncSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && TimeSyncHelper.INSTANCE.checkTimeSyncSupport();

        PreferencesHelper.setTimeSyncSupported(timeSyncSupported);

        if (timeSyncSupported) {
            timeSyncPref.setEnabled(true);

            String title = getString(R.string.settings_time_sync_title);
            timeSyncPref.setTitle(title);

            // The summary is formatted with TimeSyncHelper.DELAY_CHECK_MINUTES.
            String message = getString(R.string.settings_time_sync_message, TimeSyncHelper.DELAY_CHECK_MINUTES);
            timeSyncPref.setSummary(message);
        } else {
            timeSyncPref.setEnabled(false);

            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) timeSyncPref;
            // Unchecks the box as well as disabling it, so an unsupported device cannot keep time
            // sync switched on.
            checkBoxPreference.setChecked(false);

            String title = getString(R.string.settings_time_sync_not_supported_title);
            timeSyncPref.setTitle(title);

            String message = getString(R.string.settings_time_sync_not_supported_message);
            timeSyncPref.setSummary(message);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A null bundle means a fresh view rather than a restore, so there is nothing to bring
        // back.
        if (savedInstanceState != null) {
            Activity activity = getActivity();

            // Plug-in back the permission denied dialog if it was on the screen.
            if (savedInstanceState.containsKey(EXTRA_IS_PERMISSION_DIALOG_SHOWING) &&
                    savedInstanceState.getBoolean(EXTRA_IS_PERMISSION_DIALOG_SHOWING)) {
                // The dialog needs an activity; without one, the restore is skipped.
                if (activity != null) {
                    mPermissionDeniedDialog = DialogHelper.showAllowStorageDialog(activity);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result array means the request was cancelled without an answer, so neither
        // branch below applies.
        if (grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            case RC_PERM_EXTERNAL_STORAGE:
                // Only one permission is requested under this code, so the first result is the
                // only one read.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    // After a denial, shouldShowRequestPermissionRationale returns false when the
                    // system will not show its prompt again, so the app's own storage dialog is
                    // shown instead; when it returns true, nothing more happens here.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        mPermissionDeniedDialog = DialogHelper.showAllowStorageDialog(activity);
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performDatabaseBackup();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The all-files-access screen of Android 11 and later reports back here; the backup starts
     * once access was granted there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; access is checked again directly, and the backup starts only if
        // it is now granted.
        if (requestCode == RC_PERM_EXTERNAL_STORAGE && PermissionsHelper.checkExternalStoragePermission()) {
            performDatabaseBackup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on every resume, so files added or removed while the screen was away are
        // reflected in the summary.
        Preference removeDownloadsPref = mScreen.findPreference("pref_remove_downloaded_files");

        Pair<Integer, Long> stats = FilesHelper.getDownloadsDirectoryStats();
        removeDownloadsPref.setSummary(getPreferenceSummary(stats));

        // Enable the preference only if there's something to delete.
        if (stats.first > 0) {
            removeDownloadsPref.setEnabled(true);
            removeDownloadsPref.setOnPreferenceClickListener(preference -> {
                // After removal the stats are read again rather than assumed zero, so a partial
                // failure still shows what is left and keeps the entry enabled.
                boolean success = FilesHelper.removeAllDownloadedFiles();

                Pair<Integer, Long> updatedStats = FilesHelper.getDownloadsDirectoryStats();
                preference.setSummary(getPreferenceSummary(updatedStats));

                // Disables the preference if there's nothing to delete.
                preference.setEnabled(updatedStats.first > 0);

                // The toast reports the boolean from removeAllDownloadedFiles, not the recomputed
                // file count.
                ContextHelper.showToast(
                        success ? R.string.settings_remove_downloads_success
                                : R.string.settings_remove_downloads_failure,
                        Toast.LENGTH_SHORT);

                return true;
            });
        } else {
            removeDownloadsPref.setEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved as false when the dialog was never created or has already been dismissed.
        outState.putBoolean(EXTRA_IS_PERMISSION_DIALOG_SHOWING,
                mPermissionDeniedDialog != null && mPermissionDeniedDialog.isShowing());
    }

    private void performDatabaseBackup() {
        Activity activity = getActivity();
        // getActivity() is passed without a null check, so this is only reached while the fragment
        // is attached.
        ProgressDialog progressDialog = new ProgressDialog(activity);

        Timber.i("Creating a database backup");
        // The anonymous task subclass dismisses the progress dialog and shows a toast once the
        // backup reports its result.
        new DatabaseBackupTask(activity, progressDialog) {
            @Override
            protected void onPostExecute(Boolean success) {
                // The dialog is read through mWeakProgressDialog, which may hold nothing by then;
                // dismissal is skipped in that case, but the toast is still shown.
                if (mWeakProgressDialog.get() != null) {
                    mWeakProgressDialog.get().dismiss();
                }

                ContextHelper.showToast(success ? R.string.success : R.string.failure,
                        Toast.LENGTH_SHORT);
            }
        }.execute();

        // The progress dialog is shown right after the task is started.
        progressDialog.show();
    }

    private void showCheckPeriodPreference(String appGroupPrefValue) {
        // Only the exact value "testing" shows both entries; any other value, including null or
        // empty, hides them.
        if (!TextUtils.isEmpty(appGroupPrefValue)
                && appGroupPrefValue.equals("testing")) {
            mScreen.addPreference(mRefreshRatePref);
            mScreen.addPreference(mDownloadsRetentionPref);
        } else {
            mScreen.removePreference(mRefreshRatePref);
            mScreen.removePreference(mDownloadsRetentionPref);
        }
    }

    private void setIgnoredAppsSummary(String ignoredAppsString) {
        mIgnoredAppsPref.setSummary(ignoredAppsString);
    }

    /**
     * Builds the cleanup summary from the file count and the formatted size; returns an empty
     * string when the fragment has no activity.
     */
    private String getPreferenceSummary(Pair<Integer, Long> stats) {
        Activity activity = getActivity();
        if (activity != null) {
            return activity.getString(R.string.settings_remove_downloads_summary,
                    stats.first, formatBytes(stats.second));
        }

        return "";
    }

    /**
     * Picks the unit from the base-1024 logarithm. For 1536 bytes, log10(1536)/log10(1024) is
     * about 1.06, so the index is 1, and 1536/1024 = 1.5 gives "1.5 KB".
     */
    private String formatBytes(long bytes) {
        int unit = 1024;

        // Zero and negative sizes return early, since log10 is undefined there.
        if (bytes <= 0) {
            return "0 B";
        }

        String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
        int unitIndex = (int) (Math.log10(bytes)/Math.log10(unit));
        // The pattern keeps at most one decimal digit and groups thousands, so 1,048,576 bytes
        // prints as "1 MB".
        DecimalFormat format = new DecimalFormat("#,##0.#");

        return format.format(bytes / Math.pow(unit, unitIndex)) + " " + units[unitIndex];
    }
}
