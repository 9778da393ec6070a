/*
 * Base activity that reports each resume and pause to the application object and swaps fragments
 * into the shared fragment_container, tagging each fragment with its simple class name.
 */
package com.prinetix.touchpomarketplace.activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prinetix.touchpomarketplace.MarketApplication;
import com.prinetix.touchpomarketplace.R;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();

        MarketApplication.Companion.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        MarketApplication.Companion.activityPaused();
    }

    /**
     * A top-level fragment first pops every back stack entry up to and including one tagged with
     * its class name, and is not added to the back stack. A sub-fragment is added under that tag,
     * so Back returns to the fragment it replaced.
     */
    public void replaceFragment(@NonNull Fragment fragment, boolean isSubFragment) {
        if (!isSubFragment) {
            getSupportFragmentManager().popBackStack(fragment.getClass().getSimpleName(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
        if (isSubFragment) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
    }
}
