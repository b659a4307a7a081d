/*
 * Checks when UpdateService opens AdvertPage. Both tests run against one stored advert row. The
 * first drives a screen-off broadcast through a running service. The second starts new service
 * instances with a chosen screen state, call state and last-served time, then reports whether
 * AdvertPage was the activity started. After an advert is served, the foreground notification must
 * read "Connected".
 */
package com.lanlano.biola.skrin_ad;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertTriggerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Stores a single five-column advert so there is always something to serve; without it
        // neither test would see the page open.
        new DBHandler(app).createALLAdvertEntry(new String[][]{{"Orange Week Sale", "AD1001", "Image-1.jpg", "https://shop.example/sale", ""}});
    }

    @Test
    public void screenOffOpensAdvertPageFromForegroundService() {
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
                new Intent(app, UpdateService.class)).create().startCommand(0, 1);
        // A plain start with no screen_state extra opens nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the broadcast to the receiver the service registered, and that receiver
        // starts UpdateService again with screen_state false.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        assertFalse(start.getBooleanExtra("screen_state", true));
        // Feeding that intent back to the same running instance as start id 2 is what opens the
        // page.
        service.withIntent(start).startCommand(0, 2);
        assertEquals(AdvertPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Connected", shadowOf(shown).getContentText());
    }

    @Test
    public void advertPageNeedsScreenOffNoCallAnd1800sSinceLastServed() {
        // Times are compared in seconds. A serve 1790 seconds ago is too recent, one exactly 1800
        // ago is enough, and 0 counts as long ago.
        long now = new Utils().getCurrentTime();
        assertFalse(opens(true, TelephonyManager.CALL_STATE_IDLE, 0));
        assertFalse(opens(false, TelephonyManager.CALL_STATE_OFFHOOK, 0));
        assertFalse(opens(false, TelephonyManager.CALL_STATE_IDLE, now - 1790));
        assertTrue(opens(false, TelephonyManager.CALL_STATE_IDLE, now - 1800));
        // A ringing phone does not block the page; among these cases only the off-hook call does.
        assertTrue(opens(false, TelephonyManager.CALL_STATE_RINGING, 0));
    }

    private boolean opens(boolean screenOn, int callState, long lastServed) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(callState);
        // Written before each start, so every case sets its own last-served time whatever an
        // earlier case left in the preferences.
        AppTestSupport.prefs().edit().putLong("lastServed", lastServed).apply();
        Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)
                .putExtra("screen_state", screenOn)).create().startCommand(0, 1);
        // getNextStartedActivity removes the intent it returns, so each case sees only what its
        // own start opened.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(AdvertPage.class.getName());
    }
}
