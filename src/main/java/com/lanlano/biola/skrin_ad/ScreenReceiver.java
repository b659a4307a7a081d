/*
 * Turns each screen broadcast into a start request for UpdateService that carries a boolean extra,
 * so the service handles the state change itself.
 */
package com.lanlano.biola.skrin_ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by UpdateService for screen off and on: passes the new state back to the service as
 * the "screen_state" extra (true when the screen is on).
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than screen on, screen off included, gives false.
        boolean screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        Intent service = new Intent(context, UpdateService.class);
        service.putExtra("screen_state", screenOn);
        // If the service is already running, this call only delivers the new intent to it.
        context.startService(service);
    }
}
