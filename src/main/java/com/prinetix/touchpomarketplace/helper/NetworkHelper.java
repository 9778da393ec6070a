/*
 * Answers whether the device has a connected network. isDeviceOnline() reads the active network
 * through the app context, so it needs no Context argument.
 */
package com.prinetix.touchpomarketplace.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinetix.touchpomarketplace.SingletonsKt;

/**
 * Reads the device's network state from ConnectivityManager.
 */
public class NetworkHelper {

    /**
     * Returns null when there is no active network.
     */
    @SuppressWarnings("deprecation")
    public static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null both when the service is unavailable and when no network is active.
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public static boolean isDeviceOnline() {
        NetworkInfo activeNetwork = getActiveNetwork(SingletonsKt.getAppContext());
        // A network can be active without being connected, for example while it is still
        // connecting.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
