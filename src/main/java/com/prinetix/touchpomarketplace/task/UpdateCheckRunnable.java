package com.prinetix.touchpomarketplace.task;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prinetix.touchpomarketplace.api.MarketListParser;
import com.prinetix.touchpomarketplace.helper.DecisionMaker;
import com.prinetix.touchpomarketplace.helper.PreferencesHelper;
import com.prinetix.touchpomarketplace.model.MarketItem;
import com.prinetix.touchpomarketplace.service.InstallService;

import timber.log.Timber;

/**
 * One update check, run by UpdaterService's scheduler: fetches and applies the marketplace data,
 * hands the updatable apps on, and ends with a local "data_update_finished" broadcast that carries
 * the failure as "data_update_error".
 */
public class UpdateCheckRunnable implements Runnable {

    private final Context mContext;

    public UpdateCheckRunnable(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        Timber.i("Update check started.");
        Intent intent = new Intent("data_update_finished");
        // Nothing may escape: scheduleAtFixedRate stops repeating a task that throws.
        try {
            MarketListParser.parse(mContext);
            DecisionMaker.handleUpdates(MarketItem.getUpdatableApps());
            PreferencesHelper.setLastCheckMillis(System.currentTimeMillis());
        } catch (Exception e) {
            Timber.w(e, "Update check failed.");
            intent.putExtra("data_update_error", e);
        }
        InstallService.checkInstallTimeout(mContext);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
