/*
 * Exercises the Reward screen, opened from the drawer for a user whom setUp gives a balance of
 * 1000 and no bank details. Tests reveal the top-up, donation and betting sections with their
 * buttons, pick a service in each spinner, fill the section's fields and submit. They then read
 * the resulting toast, the next started activity and Backend's balance. Cash payout goes through
 * an amount dialog from the claim-cash button and depends on the isBankUpdated preference and on
 * the bank details Backend holds.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    private static final String EMAIL = "ada@example.com";
    private String id;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        id = Backend.addUser("Obi", "Ada", EMAIL, "secret", "");
        Backend.credit(EMAIL, 1000);
        // The credit is made in Backend and also written to preferences as 1000.00. Setting
        // isBankUpdated to false makes claim cash ask for bank details instead of an amount.
        AppTestSupport.loggedIn(id).putString("current_balance", "1000.00").putBoolean("isBankUpdated", false).apply();
    }

    @Test
    public void showsBalanceAndServicesAndOffersBankDetailsWhenMissing() {
        Reward reward = openReward();
        assertEquals(reward.getString(R.string.naira) + " 1000.00",
                ((TextView) reward.findViewById(R.id.tv_reward_balance)).getText().toString());
        for (int button : new int[]{R.id.btn_claim_cash, R.id.btn_claim_airtime, R.id.btn_donate, R.id.btn_betting}) {
            assertTrue(reward.findViewById(button).isEnabled());
        }
        reward.findViewById(R.id.btn_claim_airtime).performClick();
        reward.findViewById(R.id.btn_donate).performClick();
        reward.findViewById(R.id.btn_betting).performClick();
        // Each services spinner holds a prompt at position 0 followed by the services, so picks
        // later in the file count from 1, for example position 2 of services is Network B airtime.
        assertEquals(Arrays.asList("- Select service type -", "Network A airtime", "Network B airtime", "Network A data"),
                items(reward, R.id.services));
        assertEquals(Arrays.asList("- Select receiving organisation -", "Children's Aid Fund", "Clean Water Trust"),
                items(reward, R.id.donate_services));
        assertEquals(Arrays.asList("- Select Betting Company -", "Betting Company One", "Betting Company Two"),
                items(reward, R.id.betting_services));

        reward.findViewById(R.id.btn_claim_cash).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("You have not updated your bank account"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNext(reward, UpdateBankDetails.class);
    }

    @Test
    public void bankPayoutFromTheAmountDialogLowersTheBalance() {
        bankDetails(true);
        Reward reward = openReward();
        reward.findViewById(R.id.btn_claim_cash).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtAmount)).setText("300");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNext(reward, HomeScreen.class);
        assertEquals("650.00", Backend.balanceOf(EMAIL));       // 300 plus the 50.00 charge
    }

    @Test
    public void topUpDonationAndBettingEachSendTheChosenService() throws Exception {
        Reward reward = openReward();
        reward.findViewById(R.id.btn_claim_airtime).performClick();
        pick(reward, R.id.services, 2);
        ((EditText) reward.findViewById(R.id.txtAmount)).setText("200");
        ((EditText) reward.findViewById(R.id.txtNumber)).setText("08012345678");
        assertEquals("Your transaction was successful!", submit(reward, R.id.btnSubmit));
        assertNext(reward, HomeScreen.class);

        reward = openReward();
        reward.findViewById(R.id.btn_donate).performClick();
        pick(reward, R.id.donate_services, 2);
        ((EditText) reward.findViewById(R.id.donate_txtAmount)).setText("150");
        assertEquals("Your transaction was successful!", submit(reward, R.id.btnSubmitDonation));
        assertNext(reward, HomeScreen.class);

        reward = openReward();
        reward.findViewById(R.id.btn_betting).performClick();
        pick(reward, R.id.betting_services, 1);
        ((EditText) reward.findViewById(R.id.betting_txtAmount)).setText("100");
        assertEquals("Your transaction was successful!", submit(reward, R.id.btnBettingSubmit));
        assertNext(reward, HomeScreen.class);

        // No charge applies to these three: 1000 minus 200, 150 and 100 leaves 550, unlike the
        // extra 50 on a bank payout.
        assertEquals("550.00", Backend.balanceOf(EMAIL));
        Backend.setBank(EMAIL, "First Bank", "0123456789");      // report/payouts needs bank details
        // The payouts report is read straight from the server with the user's id in the body and
        // the key from Variables in the path.
        JSONArray rows = new JSONObject(new Utils().performURLCall("https://api.example/api/" + new Variables().getKey()
                + "/json/report/payouts", "{\"product_ver\":20,\"user\":{\"id\":\"" + id + "\"}}", "GET"))
                .getJSONObject("body").getJSONArray("userData");
        List<String> sent = new ArrayList<>();
        // The report is expected newest first, so reading it backwards lists the three submissions
        // in the order they were made.
        for (int i = rows.length() - 1; i >= 0; i--) {
            sent.add(rows.getJSONObject(i).getString("type") + " " + rows.getJSONObject(i).getString("service"));
        }
        assertEquals(Arrays.asList("topup Network B airtime", "donations Clean Water Trust", "betting Betting Company One"), sent);
    }

    @Test
    public void eachSubmitButtonSendsItsOwnSectionsAmountAndService() {
        Reward reward = openReward();
        reward.findViewById(R.id.btn_claim_airtime).performClick();
        // Both sections are open at once, so each submit button has to read its own section's
        // amount and spinner.
        reward.findViewById(R.id.btn_donate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(reward, R.id.services, 2);
        ((EditText) reward.findViewById(R.id.txtAmount)).setText("200");
        ((EditText) reward.findViewById(R.id.txtNumber)).setText("08012345678");
        ((EditText) reward.findViewById(R.id.donate_txtAmount)).setText("150");
        // The donation section has an amount but its spinner is still at the prompt, and this
        // message shows the airtime selection was not used for it.
        assertEquals("Please select the fund receiving organization", submit(reward, R.id.btnSubmitDonation));
        assertEquals("Your transaction was successful!", submit(reward, R.id.btnSubmit));
        // Only the airtime submit went through: 1000 minus 200 is 800, so the refused donation
        // took nothing.
        assertEquals("800.00", Backend.balanceOf(EMAIL));
    }

    @Test
    public void formChecksAndServerChecksShowTheirMessages() {
        bankDetails(false);                                    // stored on the device, not on the stand-in
        Reward reward = openReward();
        reward.findViewById(R.id.btn_claim_airtime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the toast record lets the null check below show that an empty amount gives a
        // field error and no toast.
        ShadowToast.reset();
        reward.findViewById(R.id.btnSubmit).performClick();
        assertEquals(reward.getString(R.string.err_msg_emptyAmount),
                ((TextInputLayout) reward.findViewById(R.id.amount_l)).getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        EditText amount = reward.findViewById(R.id.txtAmount);
        amount.setText("200");
        ((EditText) reward.findViewById(R.id.txtNumber)).setText("08012345678");
        assertEquals("Please select a service", submit(reward, R.id.btnSubmit));
        pick(reward, R.id.services, 1);
        amount.setText("5000");
        // Service 1 is chosen, and 5000 lies inside the airtime range but above the 1000 balance.
        assertEquals("Error\nInsufficient account balance!", submit(reward, R.id.btnSubmit));
        amount.setText("40000");                                // out of range is checked before the balance
        assertEquals("Error!\nInput amount out of range(from 100 to 30000)", submit(reward, R.id.btnSubmit));

        // The payout range tops out at 50000, unlike 30000 for airtime.
        assertEquals("Error!\nInput amount out of range(from 100 to 50000)", payout(reward, "60000"));
        // Preferences claim bank details while Backend has none, so the payout is refused and the
        // app moves on to UpdateBankDetails.
        assertEquals("Error!\nIncomplete account details, please update", payout(reward, "300"));
        assertNext(reward, UpdateBankDetails.class);
        // None of the refused requests changed the balance.
        assertEquals("1000.00", Backend.balanceOf(EMAIL));
    }

    private void bankDetails(boolean onStandIn) {
        // With true, the bank is also saved on Backend's account. Preferences are always set, so
        // the app's own bank check passes either way.
        if (onStandIn) {
            Backend.setBank(EMAIL, "First Bank", "0123456789");
        }
        AppTestSupport.prefs().edit().putBoolean("isBankUpdated", true).putString("regBankName", "First Bank")
                .putString("regAccountNumber", "0123456789").apply();
    }

    /** Opens Reward the way the drawer's Reward item does, and waits for its services. */
    private static Reward openReward() {
        Reward reward = AppTestSupport.openFromDrawer(R.id.nav_reward, Reward.class);
        // The betting button is the last of the service buttons, and the test takes its being
        // enabled as the sign that the services have loaded.
        AppTestSupport.await(() -> reward.findViewById(R.id.btn_betting).isEnabled());
        return reward;
    }

    private static List<String> items(Reward reward, int spinner) {
        Spinner s = reward.findViewById(spinner);
        List<String> items = new ArrayList<>();
        // Position 0 is included, so the compared lists start with each spinner's prompt.
        for (int i = 0; i < s.getCount(); i++) {
            items.add(s.getItemAtPosition(i).toString());
        }
        return items;
    }

    private static void pick(Reward reward, int spinner, int position) {
        ((Spinner) reward.findViewById(spinner)).setSelection(position);
        // The selection callback is delivered through the main looper, so idling makes the pick
        // visible to the screen before any submit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button and returns the toast that follows (the server's answer, or a form check). */
    private static String submit(Reward reward, int button) {
        // Idling first lets pending selections land, and the reset stops a stale toast from an
        // earlier step from being returned.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        reward.findViewById(button).performClick();
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Needs isBankUpdated to be true so that claim cash opens the amount dialog rather than the
     * bank prompt; returns the toast that follows confirming.
     */
    private static String payout(Reward reward, String amount) {
        ShadowToast.reset();
        reward.findViewById(R.id.btn_claim_cash).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtAmount)).setText(amount);
        ((Button) dialog.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void assertNext(Reward reward, Class<?> screen) {
        assertEquals(screen.getName(), AppTestSupport.awaitNextActivity(reward).getComponent().getClassName());
    }
}
