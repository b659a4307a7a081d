/*
 * Reads the current push token from FirebaseInstanceId and writes it to the error log under a
 * fixed tag.
 */
package com.lanlano.biola.skrin_ad;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Fetches the push token and logs it; SplashScreen stores it.
 */
public class MyFirebaseInstanceIDService {

    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e("Refreshed token", refreshedToken);
    }
}
