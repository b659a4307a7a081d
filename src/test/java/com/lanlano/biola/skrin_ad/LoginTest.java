/*
 * Drives the Login activity through its paths against the test backend, checking which screen
 * opens, what the intent carries and what is saved in shared preferences. Each test starts from
 * AppTestSupport.freshBackend() with one user who has a balance of 40. The logIn helper builds a
 * resumed Login, fills both fields and clicks the button. Tests then wait on the started intent, a
 * toast or an alert dialog, because the request finishes asynchronously. Some tests change a
 * system property or stop the backend, and they always undo this in a finally block so later tests
 * see a normal running backend.
 */
package com.lanlano.biola.skrin_ad;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Wrong credentials give this toast on both the first-login path and the later-login path, so
     * the text is shared by awaitToast calls.
     */
    private static final String NOT_FOUND = "Account not found!\n Please check and try again";
    private String id;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        // The returned id is later compared with the regID preference, so the app must store the
        // id the backend assigned.
        id = Backend.addUser("Obi", "Ada Grace", "ada@example.com", "secret1", "");
        Backend.credit("ada@example.com", 40);
    }

    private static Login logIn(String email, String password) {
        // setup() takes the activity through create, start and resume, so the public fields
        // username, password and login are bound before they are used.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.username.setText(email);
        login.password.setText(password);
        // Only clicks; the result is checked by the caller, which can wait on an intent, a toast
        // or an inline field error.
        login.login.performClick();
        return login;
    }

    private static void awaitToast(String text) {
        // Comparing from the expected string means a null toast text, when no toast has been shown
        // yet, reads as false instead of throwing.
        AppTestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstLoginFetchesTheBalanceAndOpensHome() throws Exception {
        Intent home = AppTestSupport.awaitNextActivity(logIn("ada@example.com", "secret1"));
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        // With no "status" preference set, the app takes the first-login path, which sends
        // first_timer=true.
        assertTrue(home.getBooleanExtra("first_timer", false));
        // The credit of 40 comes back formatted with two decimals, "40.00", in both the extra and
        // total_earnings.
        assertEquals("40.00", home.getStringExtra("current_balance"));
        SharedPreferences prefs = AppTestSupport.prefs();
        assertEquals("40.00", prefs.getString("total_earnings", null));
        assertEquals("registered", prefs.getString("status", null));
        assertEquals("yes", prefs.getString("loggedIn", null));
        assertEquals(id, prefs.getString("regID", null));
        assertEquals(Backend.account("ada@example.com").getString("ref_code"), prefs.getString("ref_code", null));
        // HomeScreen is built from the captured intent, so its labels show what the extras
        // carried: naira + " 40.00" for the balance and " 0.00" for payouts.
        HomeScreen screen = Robolectric.buildActivity(HomeScreen.class, home).setup().get();
        String naira = screen.getString(R.string.naira);
        assertEquals(naira + " 40.00", ((TextView) screen.findViewById(R.id.tvCurrentBalance)).getText().toString());
        assertEquals(naira + " 0.00", ((TextView) screen.findViewById(R.id.tvTotalRewardPayout)).getText().toString());
    }

    @Test
    public void firstLoginStoresBankDetailsAndNoPlainPassword() {
        Backend.setBank("ada@example.com", "Zenith Bank", "0123456789");
        AppTestSupport.awaitNextActivity(logIn("ada@example.com", "secret1"));
        SharedPreferences prefs = AppTestSupport.prefs();
        assertTrue(prefs.getBoolean("isBankUpdated", false));
        assertEquals("Zenith Bank", prefs.getString("regBankName", null));
        assertEquals("0123456789", prefs.getString("regAccountNumber", null));
        // Only the SHA-1 of the password is kept under regPassword, so the plain "secret1" never
        // lands in preferences.
        assertEquals(Utils.convertToSHA1("secret1"), prefs.getString("regPassword", null));
    }

    @Test
    public void laterLoginOpensHome() {
        // status=registered with loggedIn=no selects the later-login path, which the extras then
        // confirm: fromLogin true and first_timer absent.
        AppTestSupport.prefs().edit().putString("status", "registered").putString("loggedIn", "no").apply();
        Backend.setBank("ada@example.com", "Zenith Bank", "0123456789");
        Intent home = AppTestSupport.awaitNextActivity(logIn("ada@example.com", "secret1"));
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("fromLogin", false));
        assertFalse(home.getBooleanExtra("first_timer", false));
        SharedPreferences prefs = AppTestSupport.prefs();
        assertEquals("yes", prefs.getString("loggedIn", null));
        // The later-login path also refreshes profile and bank fields from the account, so
        // regLastName and the bank keys get set here as well.
        assertEquals("Obi", prefs.getString("regLastName", null));
        assertTrue(prefs.getBoolean("isBankUpdated", false));
        assertEquals("Zenith Bank", prefs.getString("regBankName", null));
        assertEquals("0123456789", prefs.getString("regAccountNumber", null));
    }

    @Test
    public void errorCodesGiveTheirMessagesOnBothPaths() {
        logIn("ada@example.com", "wrong");
        awaitToast(NOT_FOUND);
        // Resets the recorded toast so the second wait cannot pass on the first NOT_FOUND toast.
        ShadowToast.reset();
        AppTestSupport.prefs().edit().putString("status", "registered").apply();
        logIn("nobody@example.com", "secret1");
        awaitToast(NOT_FOUND);
        // A failed login must not write the loggedIn flag at all.
        assertNull(AppTestSupport.prefs().getString("loggedIn", null));
        // A minimum version of 21 makes the backend refuse the client, and the app must answer
        // with an "Update" alert.
        System.setProperty("backend.min.version", "21");
        try {
            logIn("ada@example.com", "secret1");
            // ProgressDialog is an AlertDialog subclass, so the wait skips it and stops only at
            // the real alert that replaces the spinner.
            AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            assertEquals("Update", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            System.clearProperty("backend.min.version");
        }
    }

    @Test
    public void stoppedServerGivesConnectionErrorToast() {
        // With the server stopped, the request fails at connection level rather than with an error
        // code, which gives its own toast.
        Backend.stop();
        try {
            logIn("ada@example.com", "secret1");
            awaitToast("Connection Error has occurred\nPlease try again");
        } finally {
            Backend.start();
        }
    }

    @Test
    public void fieldChecksShowAndClearTheirErrorsAndSendNothing() {
        // "ada@example" has no dot after the @, so it fails the email check before any request.
        Login login = logIn("ada@example", "secret1");
        assertEquals(login.getString(R.string.err_msg_email), login.username_l.getError());
        login.username.setText("ada@example.com");
        // The error clears as soon as the text changes, without another click.
        assertNull(login.username_l.getError());
        login.password.setText("");
        login.login.performClick();
        assertEquals(login.getString(R.string.err_msg_password), login.password_l.getError());
        // No ProgressDialog means the failed check stopped the click before a request was sent.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
