/*
 * Checks where SplashScreen sends the user and what it stores. It seeds preferences, runs the
 * splash's 2-second hand-off on the paused main looper and reads the next started intent. setUp
 * gives Backend one account credited with 25, and registered writes that account's id into
 * preferences along with a status and a ref_code. Some cases also mark the install as updated or
 * set the backend.min.version property, which is cleared afterwards so other tests are unaffected.
 */
package com.lanlano.biola.skrin_ad;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

    private String id;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        id = Backend.addUser("Obi", "Ada Grace", "ada@example.com", "secret", "");
        Backend.credit("ada@example.com", 25);
    }

    /** Runs SplashScreen through its 2 s hand-off; returns the screen it started, or null. */
    private static Intent splash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // idleFor advances the paused looper's clock by 2 seconds, which runs the delayed hand-off
        // before the started intent is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }

    private void registered(String loggedIn) {
        // Seeds a registered profile that already has a ref_code; the callers differ only in the
        // loggedIn flag.
        SharedPreferences.Editor edit = AppTestSupport.prefs().edit().putString("status", "registered")
                .putString("regID", id).putString("ref_code", "OLD123");
        edit.putString("loggedIn", loggedIn).apply();
    }

    @Test
    public void freshInstallStoresPushTokenAndPublicIp() {
        splash();
        SharedPreferences prefs = AppTestSupport.prefs();
        AppTestSupport.await(() -> prefs.getString("ip", null) != null);
        // The ip value arrives after the hand-off, so the test waits for it before checking it and
        // the push token.
        assertEquals("127.0.0.1", prefs.getString("ip", null));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("cloud_msg_token", null));
    }

    @Test
    public void registeredLoggedInUserEndsOnHomeWithFetchedBalances() {
        registered("yes");
        Intent next = splash();
        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSplash", false));
        SharedPreferences prefs = AppTestSupport.prefs();
        AppTestSupport.await(() -> prefs.getString("current_balance", null) != null);
        // With 25 credited and nothing paid out, current balance and total earnings are both 25.00
        // and total payout is 0.00.
        assertEquals("25.00", prefs.getString("current_balance", null));
        assertEquals("25.00", prefs.getString("total_earnings", null));
        assertEquals("0.00", prefs.getString("total_payout", null));
    }

    @Test
    public void registeredLoggedOutUserEndsOnLogin() {
        registered("no");
        assertEquals(Login.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void welcomeLeadsToRegisterAndLogin() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btnRegister).performClick();
        assertEquals(Register.class.getName(), Shadows.shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        welcome.findViewById(R.id.btnLogin).performClick();
        assertEquals(Login.class.getName(), Shadows.shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    /** Makes the install look updated since it was first installed. */
    private static void updatedInstall() {
        PackageInfo info = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Makes the two install times differ by one second, which the tests below use as the sign
        // of an app update.
        info.lastUpdateTime = info.firstInstallTime + 1000;
    }

    @Test
    public void updateRequiredAfterTheHandOffShowsNoDialogOnTheClosedSplash() throws Exception {
        AppTestSupport.prefs().edit().putString("status", "registered").putString("regID", id)
                .putString("loggedIn", "yes").apply();
        updatedInstall();
        // Set before the splash runs, and cleared in finally so later tests see the default.
        System.setProperty("backend.min.version", "21");
        try {
            assertEquals(HomeScreen.class.getName(), splash().getComponent().getClassName());
            AppTestSupport.awaitQueuedTasks();                          // the fetches have posted their results
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            System.clearProperty("backend.min.version");
        }
    }

    @Test
    public void routingRules() throws Exception {
        // registered with no login flag: nothing is started
        AppTestSupport.prefs().edit().putString("status", "registered").putString("regID", id).apply();
        // Without a loggedIn value the splash starts neither HomeScreen nor Login.
        assertNull(splash());
        // after an app update with no stored ref_code the profile is fetched again
        updatedInstall();
        AppTestSupport.prefs().edit().putString("loggedIn", "yes").apply();
        // The started screen is ignored here; only the profile fetched again is checked.
        splash();
        SharedPreferences prefs = AppTestSupport.prefs();
        AppTestSupport.await(() -> prefs.getString("ref_code", null) != null);
        assertEquals(Backend.account("ada@example.com").getString("ref_code"), prefs.getString("ref_code", null));
        assertEquals("Ada Grace", prefs.getString("regOtherNames", null));
        assertEquals("ada@example.com", prefs.getString("regEmail", null));
        assertEquals(id, prefs.getString("regID", null));
    }
}
