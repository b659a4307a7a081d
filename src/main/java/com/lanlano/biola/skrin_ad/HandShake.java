/*
 * Finishes whichever advert page AdvertPage.current points at; binding is not supported, since
 * onBind returns null.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Ends the advert page when the advert's time runs out.
 */
public class HandShake extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void close() {
        // With no page open, or after the page was destroyed, the call does nothing.
        if (AdvertPage.current != null) {
            AdvertPage.current.finish();
        }
    }
}
