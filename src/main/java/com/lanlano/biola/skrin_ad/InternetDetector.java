/*
 * Asks the connectivity service for the active network and reports whether it is connected, using
 * the context given at construction.
 */
package com.lanlano.biola.skrin_ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device's active network is connected.
 */
public class InternetDetector {

    private Context context;

    public InternetDetector(Context context) {
        this.context = context;
    }

    public boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, for example in
        // airplane mode, which gives false.
        return info != null && info.isConnected();
    }
}
