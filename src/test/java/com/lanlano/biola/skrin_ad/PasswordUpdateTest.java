/*
 * Tests the password-change screen against the test backend, from the navigation drawer and from
 * the reset link on Login. setUp creates a user and marks the app as logged in with the SHA-1 of
 * "secret1" stored under regPassword, which the screen checks as the current password. submit
 * fills the three password fields and clicks reset, and error reads the message a TextInputLayout
 * shows. The checks cover the field-by-field validation order, a refused current password, and the
 * effect of a successful change on preferences, the backend account and later logins.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PasswordUpdateTest {

    private static final String EMAIL = "ada@example.com";

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        String id = Backend.addUser("Obi", "Ada", EMAIL, "secret1", "");
        // commit() writes synchronously, so the stored hash is in place before any activity is
        // built.
        AppTestSupport.loggedIn(id).putString("regPassword", Utils.convertToSHA1("secret1")).commit();
    }

    /**
     * Sets all three fields on each call, so every submit replaces what the previous one left.
     */
    private static void submit(Activity a, String current, String fresh, String confirm) {
        ((EditText) a.findViewById(R.id.txtUCurrentPassword)).setText(current);
        ((EditText) a.findViewById(R.id.txtUNewPassword)).setText(fresh);
        ((EditText) a.findViewById(R.id.txtUConfirmPassword)).setText(confirm);
        a.findViewById(R.id.btnResetPassword).performClick();
    }

    private static CharSequence error(Activity a, int layout) {
        return ((TextInputLayout) a.findViewById(layout)).getError();
    }

    @Test
    public void checksThenUpdatesFromTheDrawer() throws Exception {
        PasswordUpdate a = AppTestSupport.openFromDrawer(R.id.nav_password_update, PasswordUpdate.class);
        String empty = a.getString(R.string.err_msg_password), mismatch = a.getString(R.string.err_msg_password_mismatch);

        // The empty-field checks run in order: current first, then new, then confirm, so each call
        // leaves exactly one field empty past the previous check.
        submit(a, "", "", "");
        assertEquals(empty, error(a, R.id.update_current_password));
        submit(a, "secret1", "", "x");
        assertEquals(empty, error(a, R.id.update_new_password));
        submit(a, "secret1", "x", "");
        assertEquals(empty, error(a, R.id.update_confirm_password));
        // Two non-empty but different new passwords put the mismatch message on both the new and
        // confirm layouts.
        submit(a, "secret1", "newpass2", "newpass3");
        assertEquals(mismatch, error(a, R.id.update_new_password));
        assertEquals(mismatch, error(a, R.id.update_confirm_password));
        // No dialog at all after four refused submits shows that validation stops every request
        // before a progress dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        submit(a, "secret1", "newpass2", "newpass2");
        assertEquals(HomeScreen.class.getName(), AppTestSupport.awaitNextActivity(a).getComponent().getClassName());
        // After success, preferences hold the hash of the new password and the backend account
        // holds "newpass2".
        assertEquals(Utils.convertToSHA1("newpass2"), AppTestSupport.prefs().getString("regPassword", null));
        assertEquals("newpass2", Backend.account(EMAIL).getString("password"));
    }

    @Test
    public void resetLinkOfLoginThenOnlyTheNewPasswordLogsIn() {
        // loggedIn=no keeps Login showing instead of forwarding, so its reset label can be
        // clicked.
        AppTestSupport.prefs().edit().putString("loggedIn", "no").commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.lblResetPassword).performClick();
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        PasswordUpdate a = Robolectric.buildActivity(PasswordUpdate.class, next).setup().get();

        submit(a, "wrong1", "newpass2", "newpass2");
        // Waits for any toast first, then checks the exact text, so a wrong message fails the
        // assertEquals instead of hanging.
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error\nInvalid current password, please check and try again later", ShadowToast.getTextOfLatestToast());
        // A refused current password must neither open another screen nor change the stored hash.
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
        assertEquals(Utils.convertToSHA1("secret1"), AppTestSupport.prefs().getString("regPassword", null));

        submit(a, "secret1", "newpass2", "newpass2");
        // The original Login instance is reused below, so the old password is tried on the screen
        // the user came from.
        AppTestSupport.awaitNextActivity(a);
        ((EditText) login.findViewById(R.id.txtUsername)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        // The old password is now refused with the not-found toast, and only "newpass2" reaches
        // HomeScreen.
        AppTestSupport.await(() -> "Account not found!\n Please check and try again".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.txtPassword)).setText("newpass2");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(HomeScreen.class.getName(), AppTestSupport.awaitNextActivity(login).getComponent().getClassName());
    }
}
