/*
 * Tests FetchLocationService, which stores the latitude, longitude and IP it finds in the app
 * preferences. When GPS is enabled, a GPS fix wins over a network fix. The stored values are sent
 * to the backend with the next advert fetch. A repeated start refreshes the stored fix through the
 * single location request the service keeps until it is destroyed.
 */
package com.lanlano.biola.skrin_ad;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FetchLocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        // The new backend account's id is stored as regID, so the advert fetch reports for this
        // account.
        AppTestSupport.prefs().edit().putString("regID", Backend.addUser("Obi", "Ada", "ada@example.com", "pw", "")).apply();
        // Both permissions are granted and the network provider always has a fix, so each test
        // decides only about GPS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 9.05, 7.49));
    }

    @Test
    public void storesGpsFixAndIpWhichTheNextAdvertFetchSends() throws Exception {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 6.45, 3.39));
        // GPS is on, so its fix is stored instead of the network one at 9.05, 7.49.
        assertEquals(Arrays.asList("6.45", "3.39", "127.0.0.1"), fetch());
        DBHandler db = new DBHandler(app);
        AdvertFetchTest.startService();
        // The fetch counts as done once DBHandler has an advert stored.
        AppTestSupport.await(() -> db.fetchAdvert() != null);
        JSONObject sent = Backend.account("ada@example.com");
        // The backend keeps the IP under location.
        assertEquals(Arrays.asList("6.45", "3.39", "127.0.0.1"),
                Arrays.asList(sent.getString("latitude"), sent.getString("longitude"), sent.getString("location")));
    }

    @Test
    public void networkFixWhenGpsIsOff() {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the network fix set in setUp is stored.
        assertEquals(Arrays.asList("9.05", "7.49", "127.0.0.1"), fetch());
    }

    @Test
    public void laterStartStoresTheNewFixWithOneRequestThatStoppingDrops() {
        ServiceController<FetchLocationService> service = Robolectric.buildService(FetchLocationService.class).create().startCommand(0, 1);
        // Waits for the first fix before moving the network location.
        AppTestSupport.await(() -> "9.05".equals(AppTestSupport.prefs().getString("latitude", null)));
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 9.08, 7.4));
        // The second start on the same instance must store 9.08 without adding a listener, so the
        // count below stays 1.
        service.startCommand(0, 2);
        AppTestSupport.await(() -> "9.08".equals(AppTestSupport.prefs().getString("latitude", null)));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        service.destroy();
        // Destroying the service removes its request, leaving no listeners on any provider.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /** Starts the service and returns the latitude, longitude and IP it stores. */
    private java.util.List<String> fetch() {
        Robolectric.buildService(FetchLocationService.class).create().startCommand(0, 1);
        // Waits for both keys, so neither value is read before it is written.
        AppTestSupport.await(() -> AppTestSupport.prefs().contains("ip") && AppTestSupport.prefs().contains("latitude"));
        return Arrays.asList(AppTestSupport.prefs().getString("latitude", null),
                AppTestSupport.prefs().getString("longitude", null), AppTestSupport.prefs().getString("ip", null));
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location l = new Location(provider);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        // Each fix carries the current time.
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
