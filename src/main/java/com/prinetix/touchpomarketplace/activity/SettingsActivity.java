/*
 * Opens the settings screen and logs the visit to Analytics. An intent with the SET_APP_GROUP
 * action and an "app_group" extra only stores that group and closes at once with RESULT_OK.
 * Without the extra, or with any other action, SettingsFragment is shown.
 */
package com.prinetix.touchpomarketplace.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.prinetix.touchpomarketplace.fragment.SettingsFragment;
import com.prinetix.touchpomarketplace.helper.Analytics;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;

public class SettingsActivity
        extends BaseActivity {

    public static final String ACTION_SET_APP_GROUP = "com.prinetix.touchpomarketplace.SET_APP_GROUP";

    public static final String APP_GROUP = "app_group";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logEvent("open_settings");

        if ((getIntent() != null) && ACTION_SET_APP_GROUP.equals(getIntent().getAction())) {
            Analytics.logEvent("change_app_group");
            String group = getIntent().getStringExtra(APP_GROUP);
            // With no group extra the intent falls through and the normal settings screen opens.
            if (group != null) {
                PreferencesHelper.setAppGroup(group);
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(0, 0);
                return;
            }
        }

        // After recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            final SettingsFragment fragment = SettingsFragment.newInstance();

            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow behaves like the back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs on every destroy, including the early finish after setting the app group.
        Analytics.invalidateUser();
    }
}
