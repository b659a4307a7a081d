/*
 * Tests HomeScreen for a logged-in user whose stored balances (30 and 30.50) differ from the 75
 * the backend holds, so a refresh is visible. The tests check the formatted welcome, profile and
 * balance texts, and a refresh, including one cut off by recreation. They also cover the toggle
 * that starts and stops UpdateService and records appState in the default preferences. Last come
 * the log-out and exit dialogs reached through the drawer, whose messages depend on whether the
 * service is active.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private HomeScreen home;
    /**
     * The naira sign from resources, which prefixes every balance text.
     */
    private String naira;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        String id = Backend.addUser("obi", "ada grace", "ada@example.com", "secret1", "");
        Backend.credit("ada@example.com", 75);
        AppTestSupport.loggedIn(id).putString("regLastName", "obi").putString("regOtherNames", "ada grace")
                .putString("ref_code", "ABC234").putString("current_balance", "30").putString("total_earnings", "30.50").apply();
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        naira = home.getString(R.string.naira);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Picks a drawer item, idles so the dialog it opens is shown, and returns the latest dialog.
     */
    private AlertDialog drawerItem(int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so whatever the button posted has run.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowApplication app() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }

    private static String appState() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("appState", null);
    }

    @Test
    public void showsNameBalancesAndReferralCode() {
        // The welcome uses only the first word of the other names, upper-cased.
        assertEquals("WELCOME ADA", text(R.id.name));
        // The stored "30" shows with two decimals, and the unset total_payout shows as 0.00.
        assertEquals(naira + " 30.00", text(R.id.tvCurrentBalance));
        assertEquals(naira + " 30.50", text(R.id.tvTotalEarning));
        assertEquals(naira + " 0.00", text(R.id.tvTotalRewardPayout));
        // The profile name is the last name then the other names, each with only its first letter
        // capitalised: "obi" and "ada grace" become "Obi Ada grace".
        assertEquals("Obi Ada grace", text(R.id.profileName));
        assertEquals("ada@example.com", text(R.id.profileEmail));
        assertEquals("Referral Code - ABC234", text(R.id.profileRefCode));
        // appState is unset, which reads as Inactive.
        assertEquals("Inactive", text(R.id.app_state));
    }

    @Test
    public void refreshFetchesBalances() {
        home.findViewById(R.id.refreshButton).performClick();
        // The backend's 75 replaces both balances, and total payout is stored as 0.00.
        AppTestSupport.await(() -> text(R.id.tvCurrentBalance).endsWith("75.00"));
        assertEquals(naira + " 75.00", text(R.id.tvTotalEarning));
        SharedPreferences prefs = AppTestSupport.prefs();
        assertEquals("75.00", prefs.getString("current_balance", null));
        assertEquals("0.00", prefs.getString("total_payout", null));
    }

    @Test
    public void refreshCutOffByARotationRunsAgainOnTheNewScreen() {
        ActivityController<HomeScreen> rotated = Robolectric.buildActivity(HomeScreen.class).setup();
        rotated.get().findViewById(R.id.refreshButton).performClick();
        // home now points at the recreated screen, so text reads its views; the refresh started on
        // the old instance must still reach the new one.
        home = rotated.recreate().get();
        AppTestSupport.await(() -> text(R.id.tvCurrentBalance).endsWith("75.00"));
    }

    @Test
    public void toggleStartsAndStopsTheService() {
        home.findViewById(R.id.toggleButton).performClick();
        assertEquals(UpdateService.class.getName(), app().getNextStartedService().getComponent().getClassName());
        // The toggle records appState in the default preferences, not in the app file.
        assertEquals("running", appState());
        assertEquals("Active", text(R.id.app_state));
        AlertDialog ask = drawerItem(R.id.nav_exit);
        // While the service runs, the exit dialog says it keeps running in the background.
        assertTrue(Shadows.shadowOf(ask).getMessage().toString().endsWith("will continue to run in the background"));
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        home.findViewById(R.id.toggleButton).performClick();
        // A second click stops the service and turns both texts back.
        assertEquals(UpdateService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        assertEquals("stopped", appState());
        assertEquals("Inactive", text(R.id.app_state));
    }

    @Test
    public void logOutStoresTheFlagsAndStopsTheService() {
        click(drawerItem(R.id.nav_log_out), DialogInterface.BUTTON_POSITIVE);
        SharedPreferences prefs = AppTestSupport.prefs();
        assertEquals("no", prefs.getString("loggedIn", null));
        // Log-out writes appState to the app file, unlike the toggle, and writes loggedInStartUp
        // to the default one.
        assertEquals("stopped", prefs.getString("appState", null));
        assertEquals("no", PreferenceManager.getDefaultSharedPreferences(home).getString("loggedInStartUp", null));
        assertEquals(UpdateService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        Intent exit = Shadows.shadowOf(home).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("Exit me", false));
        // The exit intent's extra makes a HomeScreen built from it finish itself straight away.
        assertTrue(Robolectric.buildActivity(HomeScreen.class, exit).setup().get().isFinishing());
    }

    @Test
    public void exitAsksAndCloses() {
        AlertDialog ask = drawerItem(R.id.nav_exit);
        // With the service inactive, the exit message says it will stop as well.
        assertTrue(Shadows.shadowOf(ask).getMessage().toString().endsWith("will stop as well"));
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        // Only the positive button finishes the screen.
        click(drawerItem(R.id.nav_exit), DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }
}
