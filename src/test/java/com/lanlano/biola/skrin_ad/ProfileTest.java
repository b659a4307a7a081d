/*
 * Covers the profile screen: reading the stored profile, editing and sending it, picking
 * interests, and what happens on a refused email, invalid fields or a stopped server. setUp puts a
 * lower-case profile in preferences whose interests are a comma-separated list with no spaces.
 * edit clicks Edit and waits until the category list has loaded and ticked the stored interests.
 * Only then can untick open the interest picker and toggle items by index. A successful update
 * opens HomeScreen, finishes the screen and writes both the backend account and preferences, while
 * every refused path leaves both untouched.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private String id;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        id = Backend.addUser("obi", "ada grace", "ada@example.com", "secret1", "");
        // Names are stored in lower case so the tests can check that the labels capitalise each
        // word and put the last name first.
        AppTestSupport.loggedIn(id).putString("regLastName", "obi").putString("regOtherNames", "ada grace")
                .putString("regGender", "Female").putString("regAgeGroup", "25-34").putString("regPhone", "08012345678")
                .putString("regInterest", "Food and Drinks,Sports").putString("ref_code", "ABC234").commit();
    }

    /**
     * Reads any TextView by id as a plain string for comparison.
     */
    private static String text(UpdateAccount a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks Edit and waits until the categories are loaded. */
    private static UpdateAccount edit(UpdateAccount a) {
        a.findViewById(R.id.btnEdit).performClick();
        // The Update button alone is not enough: the spinner must also show something other than
        // MultiSpinner.NONE_SELECTED, which proves the stored interests were ticked after loading.
        AppTestSupport.await(() -> a.findViewById(R.id.btnUpdate).isEnabled()
                && !MultiSpinner.NONE_SELECTED.equals(((MultiSpinner) a.findViewById(R.id.sectorCategory)).getSelectedItem()));
        return a;
    }

    @Test
    public void editFromTheDrawerIsSentStoredAndShownNextTime() throws Exception {
        UpdateAccount a = AppTestSupport.openFromDrawer(R.id.nav_profile, UpdateAccount.class);
        assertEquals("Obi Ada Grace", text(a, R.id.lblFullname));
        assertEquals("ada@example.com", text(a, R.id.lblEmail));
        assertEquals("Female", text(a, R.id.lblGender));
        // "Never" is shown while no lastUpdate time is stored.
        assertEquals("Never", text(a, R.id.tvAccountLastUpdate));

        edit(a);
        // The stored "Food and Drinks,Sports" is shown joined by ", " but is sent and saved
        // without the space.
        assertEquals("Food and Drinks, Sports", ((MultiSpinner) a.findViewById(R.id.sectorCategory)).getSelectedItem());
        assertEquals("ada grace", ((EditText) a.findViewById(R.id.txtUpdateFirstName)).getText().toString());
        ((EditText) a.findViewById(R.id.txtUpdateFirstName)).setText("");
        a.findViewById(R.id.btnUpdate).performClick();
        assertEquals(a.getString(R.string.err_msg_firstName),
                ((TextInputLayout) a.findViewById(R.id.signup_input_firstName)).getError());
        // An empty first name is refused before any dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) a.findViewById(R.id.txtUpdateFirstName)).setText("ada");
        ((EditText) a.findViewById(R.id.txtUpdateEmail)).setText("ada.obi@example.com");
        a.findViewById(R.id.btnUpdate).performClick();
        assertEquals(HomeScreen.class.getName(), AppTestSupport.awaitNextActivity(a).getComponent().getClassName());
        // The profile screen finishes itself when it opens HomeScreen after a successful update.
        assertTrue(a.isFinishing());
        // The account is now looked up under the new email, and fields not edited here (ageRange,
        // gender) were sent from preferences unchanged.
        JSONObject stored = Backend.account("ada.obi@example.com");
        assertEquals("ada", stored.getString("other_names"));
        assertEquals("Food and Drinks,Sports", stored.getString("preference"));
        assertEquals("25-34", stored.getString("ageRange"));
        assertEquals("Female", stored.getString("gender"));
        assertEquals("ada.obi@example.com", AppTestSupport.prefs().getString("regEmail", null));
        assertEquals("Food and Drinks,Sports", AppTestSupport.prefs().getString("regInterest", null));
        // lastUpdate holds the time of the successful update; being over 0 proves it was written.
        long when = AppTestSupport.prefs().getLong("lastUpdate", 0);
        assertTrue(when > 0);

        UpdateAccount again = AppTestSupport.openFromDrawer(R.id.nav_profile, UpdateAccount.class);
        assertEquals("Obi Ada", text(again, R.id.lblFullname));
        // A second opening formats that stored time with Utils.convertTimestamp, and the full name
        // now reads "Obi Ada" from the edited first name.
        assertEquals(new Utils().convertTimestamp(when), text(again, R.id.tvAccountLastUpdate));
    }

    /** Opens the interest picker, clicks the items (in title order) and closes it; returns the picker. */
    private static AlertDialog untick(UpdateAccount a, int... items) {
        a.findViewById(R.id.sectorCategory).performClick();
        AppTestSupport.await(() -> true);                              // lays out the ticked list
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        for (int item : items) {
            // Each click toggles the item at that index, so clicking a ticked interest unticks it.
            Shadows.shadowOf(choice).clickOnItem(item);
        }
        // The positive button commits the toggles to the spinner; without it the selection would
        // stay as before.
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.await(() -> true);                              // the picker's close is posted
        return choice;
    }

    @Test
    public void untickingEveryInterestIsRefused() {
        UpdateAccount a = edit(AppTestSupport.openFromDrawer(R.id.nav_profile, UpdateAccount.class));
        AlertDialog choice = untick(a, 3, 5);                          // Food and Drinks, Sports
        // With both stored interests unticked the spinner shows NONE_SELECTED, and the update must
        // be refused.
        assertEquals(MultiSpinner.NONE_SELECTED, ((MultiSpinner) a.findViewById(R.id.sectorCategory)).getSelectedItem());
        a.findViewById(R.id.btnUpdate).performClick();
        // The picker is still the latest dialog, so the click started no progress dialog and sent
        // nothing.
        assertSame(choice, ShadowDialog.getLatestDialog());            // no update in progress
        assertEquals("Food and Drinks,Sports", AppTestSupport.prefs().getString("regInterest", null));
    }

    @Test
    public void repeatedCategoryTitleStillSavesTheTickedInterest() throws Exception {
        // Writes a category list with a repeated title into a temporary directory for the backend
        // to serve.
        Path data = Files.createTempDirectory("categories");
        Files.writeString(data.resolve("categories.json"), "[\"Entertainment\", \"Entertainment\", \"Food and Drinks\", \"Sports\"]");
        // Set before the screen opens, because the categories are fetched during edit.
        System.setProperty("backend.data", data.toString());
        try {
            UpdateAccount a = edit(AppTestSupport.openFromDrawer(R.id.nav_profile, UpdateAccount.class));
            untick(a, 1);                                              // Food and Drinks
            a.findViewById(R.id.btnUpdate).performClick();
            AppTestSupport.awaitNextActivity(a);
            // Unticking Food and Drinks leaves only Sports, so the repeated title does not shift
            // which ticked interest gets saved.
            assertEquals("Sports", AppTestSupport.prefs().getString("regInterest", null));
        } finally {
            System.clearProperty("backend.data");
        }
    }

    @Test
    public void drawerHeaderOpensProfileAndAnotherAccountsEmailGets106() {
        // A second account whose email the edit below tries to take.
        Backend.addUser("Eze", "Bola", "bola@example.com", "pw", "");
        // Built without an intent; it uses the logged-in profile from setUp.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        UpdateAccount a = edit(Robolectric.buildActivity(UpdateAccount.class, next).setup().get());
        ((EditText) a.findViewById(R.id.txtUpdateEmail)).setText("BOLA@example.com");
        a.findViewById(R.id.btnUpdate).performClick();
        AppTestSupport.await(() -> "Email Exist, Please choose a new one".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
        // A refused email opens no screen and keeps the old regEmail.
        assertEquals("ada@example.com", AppTestSupport.prefs().getString("regEmail", null));
    }

    @Test
    public void fieldChecksAndAServerThatIsDownSendAndStoreNothing() throws Exception {
        UpdateAccount a = edit(AppTestSupport.openFromDrawer(R.id.nav_profile, UpdateAccount.class));
        // Each row breaks just one field: an empty last name, an email with nothing after the @,
        // and a phone starting with "+".
        String[][] cases = {{"", "ada@example.com", "080"}, {"obi", "ada@", "080"}, {"obi", "ada@example.com", "+234"}};
        int[] layouts = {R.id.signup_input_lastName, R.id.signup_input_email, R.id.signup_input_phone};
        int[] errors = {R.string.err_msg_lastName, R.string.err_msg_email, R.string.err_msg_phone};
        for (int i = 0; i < cases.length; i++) {
            ((EditText) a.findViewById(R.id.txtUpdateLastName)).setText(cases[i][0]);
            ((EditText) a.findViewById(R.id.txtUpdateEmail)).setText(cases[i][1]);
            ((EditText) a.findViewById(R.id.txtUpdatePhone)).setText(cases[i][2]);
            a.findViewById(R.id.btnUpdate).performClick();
            // The matching error appears on the layout of the broken field, indexed in step with
            // the cases row.
            assertEquals(a.getString(errors[i]), ((TextInputLayout) a.findViewById(layouts[i])).getError());
        }
        ((EditText) a.findViewById(R.id.txtUpdatePhone)).setText("0803");
        Backend.stop();
        try {
            a.findViewById(R.id.btnUpdate).performClick();
            AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            // Restarted in finally so a failed wait cannot leave the backend down for other tests;
            // the asserts follow with it running again.
            Backend.start();
        }
        assertEquals("Connection Error has occurred\nPlease try again", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
        assertEquals("08012345678", AppTestSupport.prefs().getString("regPhone", null));
        // The backend phone stays empty because addUser gave none and the failed request changed
        // nothing.
        assertEquals("", Backend.account("ada@example.com").getString("phone"));
    }
}
