/*
 * Drives the Register screen under Robolectric against Backend, which AppTestSupport.freshBackend
 * resets before each test. Each test opens the activity, fills the form through fill, clicks the
 * register button and then checks preferences, Backend's stored account, toasts or the
 * TextInputLayout errors. Sign-up results and dialog or spinner callbacks arrive later on the main
 * looper, so tests call idle or AppTestSupport.await before asserting.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
    }

    private static Register open() {
        Register r = Robolectric.buildActivity(Register.class).setup().get();
        // Tests click the register button straight after open, so open returns only once that
        // button has become enabled.
        AppTestSupport.await(() -> r.register.isEnabled());
        return r;
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper, such as spinner selection callbacks, so
        // their effects are in place before the next step.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills every field validly: ticks Fashion and Sports, picks 25-34 and Female. */
    private static void fill(Register r, String email) {
        r.lastName.setText("Obi");
        r.firstName.setText("Ada Grace");
        r.email.setText(email);
        r.password.setText("secret1");
        r.phone.setText("08012345678");
        // The preference spinner opens a multi-choice dialog in which items 1 and 5 of the default
        // list are Fashion and Sports. Clicking an item toggles its tick, so a second call to fill
        // unticks both.
        r.preference.performClick();
        idle();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(choice).clickOnItem(1);
        Shadows.shadowOf(choice).clickOnItem(5);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Position 0 of both spinners is the unselected prompt, and position 2 gives 25-34 and
        // Female, the values the sign-up test expects in preferences.
        r.ageGroup.setSelection(2);
        r.sex.setSelection(2);
        idle();
    }

    /** Moves focus into the referrer field and out again. */
    private static void leaveReferrer(Register r, String code) {
        r.referrer.setText(code);
        // Focus must first be in the referrer field for the move to phone to count as leaving it,
        // which is what the referral test relies on to trigger the code check.
        r.referrer.requestFocus();
        r.phone.requestFocus();
    }

    @Test
    public void categoriesLoadIntoTheSpinner() {
        Register r = open();
        assertTrue(r.preference.isEnabled());
        assertEquals(MultiSpinner.NONE_SELECTED, r.preference.getSelectedItem());
        r.preference.performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(8, choice.getListView().getCount());
        assertEquals("Entertainment", choice.getListView().getItemAtPosition(0));
    }

    @Test
    public void signUpStoresTheProfileAndLeadsToLogin() throws Exception {
        // The push token is stored before open so that it goes along with the sign-up, and the
        // account's token field is later expected to be tok-1.
        AppTestSupport.prefs().edit().putString("cloud_msg_token", "tok-1").apply();
        Register r = open();
        fill(r, "ada@example.com");
        // The spinner shows the ticked titles joined by a comma and a space, while the stored
        // interest, in both preferences and the account, is joined by a bare comma.
        assertEquals("Fashion, Sports", r.preference.getSelectedItem());
        r.register.performClick();
        // The choice dialog left over from fill is an android.app.AlertDialog, so checking for the
        // support-library AlertDialog waits for the success dialog instead of matching the old
        // one.
        AppTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        SharedPreferences prefs = AppTestSupport.prefs();
        JSONObject account = Backend.account("ada@example.com");
        assertEquals(account.getString("id"), prefs.getString("regID", null));
        assertEquals("registered", prefs.getString("status", null));
        assertEquals("Obi", prefs.getString("regLastName", null));
        assertEquals("Ada Grace", prefs.getString("regOtherNames", null));
        assertEquals("Fashion,Sports", prefs.getString("regInterest", null));
        assertEquals("25-34", prefs.getString("regAgeGroup", null));
        assertEquals("Female", prefs.getString("regGender", null));
        assertEquals("08012345678", prefs.getString("regPhone", null));
        // Preferences keep only the SHA-1 of the password, while the account in Backend holds it
        // as typed.
        assertEquals(Utils.convertToSHA1("secret1"), prefs.getString("regPassword", null));
        assertEquals("Fashion,Sports", account.getString("preference"));
        assertEquals("secret1", account.getString("password"));
        assertEquals("tok-1", account.getString("token"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Login.class.getName(), Shadows.shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertTrue(r.isFinishing());
    }

    @Test
    public void repeatedCategoryTitleStillRegistersTheTickedOnes() throws Exception {
        // This list is unsorted and has Entertainment twice. For ticks 1 and 5 to still give
        // Fashion and Sports, the spinner must show it sorted with the repeat once: Entertainment,
        // Fashion, Finance, Food, Health, Sports.
        Path data = Files.createTempDirectory("categories");
        Files.writeString(data.resolve("categories.json"),
                "[\"Sports\", \"Fashion\", \"Entertainment\", \"Entertainment\", \"Finance\", \"Food\", \"Health\"]");
        // The property is set before open so the categories come from this temporary folder, and
        // the finally block clears it so later tests get the default list.
        System.setProperty("backend.data", data.toString());
        try {
            Register r = open();
            fill(r, "ada@example.com");
            assertEquals("Fashion, Sports", r.preference.getSelectedItem());
            r.register.performClick();
            AppTestSupport.await(() -> Backend.account("ada@example.com") != null);
            assertEquals("Fashion,Sports", Backend.account("ada@example.com").getString("preference"));
        } finally {
            System.clearProperty("backend.data");
        }
    }

    @Test
    public void takenEmailGives106Toast() {
        // The email is taken before sign-up, so the toast is expected and status must stay unset
        // in preferences.
        Backend.addUser("Eze", "Ada", "ada@example.com", "other", "");
        Register r = open();
        fill(r, "ada@example.com");
        r.register.performClick();
        AppTestSupport.await(() -> "Email Exist, Please choose a new one".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppTestSupport.prefs().getString("status", null));
    }

    @Test
    public void referralCodeIsCheckedOnLeavingTheField() throws Exception {
        Backend.addUser("Eze", "Chi", "chi@example.com", "other", "");
        // A valid referral code is read from the second account, while NOPE99 matches no account.
        String code = Backend.account("chi@example.com").getString("ref_code");
        Register r = open();
        fill(r, "ada@example.com");
        leaveReferrer(r, "NOPE99");
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Incorrect referrer code\nPlease remove or supply another one", ShadowToast.getTextOfLatestToast());
        r.register.performClick();
        idle();
        // With the bad code still in place, clicking register only sets the referrer error and
        // creates no account.
        assertEquals(r.getString(R.string.err_msg_referrer), r.referrer_l.getError());
        assertNull(Backend.account("ada@example.com"));
        leaveReferrer(r, code);
        AppTestSupport.await(() -> "Confirm\nReferrer confirmed!".equals(ShadowToast.getTextOfLatestToast()));
        r.register.performClick();
        AppTestSupport.await(() -> Backend.account("ada@example.com") != null);
    }

    @Test
    public void fieldChecksStopTheSignUp() {
        Register r = open();
        fill(r, "ada@example.com");
        r.lastName.setText("");
        r.register.performClick();
        assertEquals(r.getString(R.string.err_msg_lastName), r.lastName_l.getError());
        r.lastName.setText("Obi");
        r.email.setText("ada@example");
        r.register.performClick();
        assertEquals(r.getString(R.string.err_msg_email), r.email_l.getError());
        r.email.setText("ada@example.com");
        r.phone.setText("0801-234");
        r.register.performClick();
        assertEquals(r.getString(R.string.err_msg_phone), r.phone_l.getError());
        r.phone.setText("");
        // This fill clicks items 1 and 5 a second time and so unticks them, leaving no preference;
        // the next fill ticks them back on.
        fill(r, "ada@example.com");
        r.register.performClick();
        assertEquals("Please choose your advert preference(s)", ShadowToast.getTextOfLatestToast());
        fill(r, "ada@example.com");
        // Position 0 is the prompt, so with preferences now ticked the age group check is the one
        // that fails.
        r.ageGroup.setSelection(0);
        idle();
        r.register.performClick();
        assertEquals("Please select the age group that you belong", ShadowToast.getTextOfLatestToast());
        r.ageGroup.setSelection(1);
        r.sex.setSelection(0);
        idle();
        r.register.performClick();
        assertEquals("Please select your gender", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(Backend.account("ada@example.com"));
    }
}
