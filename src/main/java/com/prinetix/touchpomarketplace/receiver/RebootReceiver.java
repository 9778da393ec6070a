/*
 * When boot completes, refreshes the stored root-access flag with a blocking root check and then
 * triggers an immediate update check; any other action delivered to this receiver is ignored.
 */
package com.prinetix.touchpomarketplace.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.helper.RootHelper;
import com.prinetix.touchpomarketplace.service.UpdaterService;

import timber.log.Timber;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.i("Reboot received");

        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }

        PreferencesHelper.setRootAccessAvailable(RootHelper.isRootedBlocking());

        UpdaterService.checkNow();
    }
}
