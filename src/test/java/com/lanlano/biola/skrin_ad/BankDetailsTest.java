/*
 * Tests UpdateBankDetails, opened from HomeScreen's drawer. With stored details, the screen shows
 * a summary, then switches to an edit form prefilled with the same values. That form rejects an
 * empty account number without sending anything; a new bank and number are then sent and must end
 * up in both the preferences and the backend account. The second test covers a user with no
 * details: the form opens directly, an update for an id the backend does not know fails, and a
 * dialog appears when there is no active network.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
public class BankDetailsTest {

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
    }

    /** A logged-in user as Login stores one, with the bank details the backend holds. */
    private static void loggedIn(String id, String bank, String account) {
        // isBankUpdated is true exactly when a bank is given; commit writes at once, so the screen
        // built next reads these values.
        AppTestSupport.loggedIn(id).putBoolean("isBankUpdated", bank != null).putString("regBankName", bank)
                .putString("regAccountNumber", account).commit();
    }

    private static String text(UpdateBankDetails a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void storedDetailsShownThenEditedAndSent() throws Exception {
        // The backend and the preferences get the same details, and the summary must show them.
        String id = Backend.addUser("Obi", "Ada", "ada@example.com", "pw", "");
        Backend.setBank("ada@example.com", "GTBank", "0123456789");
        loggedIn(id, "GTBank", "0123456789");
        UpdateBankDetails a = AppTestSupport.openFromDrawer(R.id.nav_bank, UpdateBankDetails.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bankDetailsLayout).getVisibility());
        assertEquals("GTBank", text(a, R.id.lblBankName));
        // The account-name label shows the user's email.
        assertEquals("ada@example.com", text(a, R.id.lblAccountName));
        assertEquals("0123456789", text(a, R.id.textView8));

        // Editing hides the summary and shows the form, prefilled from the summary's values.
        a.findViewById(R.id.imgEditAccount).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.bankDetailsLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.updateBankDetailsLayout).getVisibility());
        EditText number = a.findViewById(R.id.txtAccountNumber);
        assertEquals("0123456789", number.getText().toString());
        assertEquals("GTBank", ((Spinner) a.findViewById(R.id.bankList)).getSelectedItem());
        number.setText("");
        a.findViewById(R.id.btnUpdateAccount).performClick();
        assertEquals("Invalid/empty account number",
                ((TextInputLayout) a.findViewById(R.id.bank_update_account_number_l)).getError());
        // No dialog means the empty number stopped the update before any request began.
        assertNull(ShadowDialog.getLatestDialog());

        ((Spinner) a.findViewById(R.id.bankList)).setSelection(6);
        number.setText("9876543210");
        // A condition that is already true idles the main looper once, so whatever the selection
        // posted runs before the click.
        AppTestSupport.await(() -> true);
        a.findViewById(R.id.btnUpdateAccount).performClick();
        // Success returns to HomeScreen, and only after that are the preferences and backend
        // checked.
        assertEquals(HomeScreen.class.getName(), AppTestSupport.awaitNextActivity(a).getComponent().getClassName());
        assertTrue(AppTestSupport.prefs().getBoolean("isBankUpdated", false));
        assertEquals("Zenith Bank", AppTestSupport.prefs().getString("regBankName", null));
        assertEquals("9876543210", AppTestSupport.prefs().getString("regAccountNumber", null));
        JSONObject stored = Backend.account("ada@example.com");
        assertEquals("Zenith Bank", stored.getString("bank"));
        assertEquals("9876543210", stored.getString("account"));
    }

    @Test
    public void noDetailsOpensTheFormOrTheOfflineDialogAndUnknownUserGets111() {
        // Id 77 was never added to the emptied backend, and with no bank the form opens without
        // the summary.
        loggedIn("77", null, null);
        UpdateBankDetails a = AppTestSupport.openFromDrawer(R.id.nav_bank, UpdateBankDetails.class);
        assertEquals(View.GONE, a.findViewById(R.id.bankDetailsLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.updateBankDetailsLayout).getVisibility());
        ((EditText) a.findViewById(R.id.txtAccountNumber)).setText("1111111111");
        a.findViewById(R.id.btnUpdateAccount).performClick();
        assertEquals(HomeScreen.class.getName(), AppTestSupport.awaitNextActivity(a).getComponent().getClassName());
        // The failed update still returns to HomeScreen, shows this toast and leaves isBankUpdated
        // unset.
        assertEquals("Error updating account details\n Please try again later", ShadowToast.getTextOfLatestToast());
        assertFalse(AppTestSupport.prefs().getBoolean("isBankUpdated", false));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen shows a dialog as soon as it is built.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        UpdateBankDetails offline = Robolectric.buildActivity(UpdateBankDetails.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's neutral button returns to HomeScreen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(HomeScreen.class.getName(), AppTestSupport.awaitNextActivity(offline).getComponent().getClassName());
    }
}
