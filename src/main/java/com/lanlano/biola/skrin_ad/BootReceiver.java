/*
 * Queues UpdateService work for each broadcast and, after boot or screen unlock, sends the user to
 * the matching screen. The "status_startup" preference decides which. The value "register" marks
 * appState as running, starts UpdateService and opens HomeScreen flagged as coming from this
 * receiver. Any other value, or none, opens WelcomeActivity.
 */
package com.lanlano.biola.skrin_ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Runs for every broadcast, including one with no action.
        UpdateService.enqueueWork(ctx, new Intent());

        if(intent.getAction() != null) {
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("android.intent.action.USER_PRESENT")) {
                UpdateService.enqueueWork(ctx, new Intent());

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
                String status = pref.getString("status_startup", null);
                String logState = pref.getString("loggedInStartUp", null);
                // status must equal "register" exactly; null goes straight to WelcomeActivity.
                if (status != null && status.equals("register")) {


                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                    editor.putString("appState", "running");
                    // commit writes synchronously, so appState is stored before the service and
                    // the home screen start.
                    editor.commit();

                    // From Android O on, a service started from the background needs
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(new Intent(ctx, UpdateService.class));
                    } else {
                        ctx.startService(new Intent(ctx, UpdateService.class));
                    }

                    Intent in = new Intent(ctx.getApplicationContext(), HomeScreen.class);
                    in.putExtra("fromBootReceiver", true);
                    // A receiver context has no activity task, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(in);
                } else {
                    Intent in = new Intent(ctx, WelcomeActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(in);
                }
            }
        }
    }
}
