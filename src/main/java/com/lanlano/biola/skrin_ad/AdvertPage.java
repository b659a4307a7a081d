/*
 * Opens the advert dialog on first creation and publishes the live page through a static field,
 * which HandShake reads to finish it. The field is cleared on destroy only while it still points
 * at this page.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Activity;
import android.os.Bundle;

/**
 * The page UpdateService opens to show the stored advert in AdvertFragment. The open page is kept
 * in a static field so HandShake can close it.
 */
public class AdvertPage extends Activity {

    /**
     * Null when no page is alive.
     */
    static AdvertPage current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // A recreated page gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            AdvertFragment fragment = new AdvertFragment();
            // The advert can't be dismissed with Back; it closes through its own handlers.
            fragment.setCancelable(false);
            fragment.show(getFragmentManager(), "advert");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer page may already have replaced this one here; clearing only its own reference
        // keeps that newer page reachable for HandShake.
        if (current == this) {
            current = null;
        }
    }
}
