/*
 * Tests the reward and payout history screens against backend data. Each screen lists at most
 * twenty entries, newest first, with the date and amounts. Each shows a dialog when there is
 * nothing to list, when the network is down or when bank details are missing; the neutral button
 * leads on to HomeScreen or UpdateBankDetails. A logged-out user is sent to Login, and the
 * screen's pending fetch must then show nothing. setUp makes one backend user and stores them as
 * logged in.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reward history and payout history, each opened from HomeScreen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static final String EMAIL = "ada@example.com";
    /**
     * The backend id of the user made in setUp, sent with each request in post.
     */
    private String id;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        id = Backend.addUser("Obi", "Ada", EMAIL, "secret", "");
        AppTestSupport.loggedIn(id).apply();
    }

    @Test
    public void rewardHistoryListsTheLatestTwentyEarnings() {
        // 21 credits from 101 to 121. Only the latest 20 are listed, so row 0 is 121, row 19 is
        // 102, and 101 is dropped.
        for (int naira = 101; naira <= 121; naira++) {
            Backend.credit(EMAIL, naira);
        }
        ListView list = awaitList(AppTestSupport.openFromDrawer(R.id.nav_reward_history, RewardHistory.class));
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(Arrays.asList(today(), "N 121.00"), row(list, 0));
        assertEquals(Arrays.asList(today(), "N 102.00"), row(list, 19));
    }

    @Test
    public void rewardHistoryDialogsForNoEarningsAndNoInternet() {
        Activity history = AppTestSupport.openFromDrawer(R.id.nav_reward_history, RewardHistory.class);
        assertEquals("No reward history\n\nHurry up to improve your earnings", awaitDialogMessage());

        // The drawer intent is taken while still online; only then is the network made
        // disconnected.
        Intent again = drawer(R.id.nav_reward_history);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that exists but is disconnected is enough for the offline dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        history = Robolectric.buildActivity(RewardHistory.class, again).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Active internet connection required!\nPlease check and try again", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(HomeScreen.class.getName(), AppTestSupport.awaitNextActivity(history).getComponent().getClassName());
        // Besides starting HomeScreen, the screen finishes itself.
        assertTrue(history.isFinishing());
    }

    @Test
    public void rewardHistoryOfALoggedOutUserGoesToLoginAndShowsNoResult() {
        AppTestSupport.prefs().edit().putString("loggedIn", "no").commit();
        // With loggedIn "no", the screen starts Login while it is being built.
        RewardHistory history = Robolectric.buildActivity(RewardHistory.class).setup().get();
        assertEquals(Login.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        AppTestSupport.awaitQueuedTasks();                              // the screen's fetch has posted its result
        // After its fetch completes, a logged-out user gets neither a dialog nor a second screen.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void payoutHistoryListsTheLatestTwentyPayouts() throws Exception {
        // A balance and bank details are set before the posts, and post requires each one to be
        // answered DONE.
        Backend.credit(EMAIL, 5000);
        Backend.setBank(EMAIL, "First Bank", "0123456789");
        // Twenty donations then one payout make 21 entries. The oldest donation drops out, so row
        // 0 is the payout and row 19 is the second donation.
        for (int i = 0; i < 20; i++) {
            post("{\"type\":\"donations\",\"amount\":\"100\",\"productCode\":\"DON-01\"}");
        }
        post("{\"type\":\"payout\",\"amount\":\"200\"}");
        ListView list = awaitList(AppTestSupport.openFromDrawer(R.id.nav_payment_history, PayoutHistory.class));
        assertEquals(20, list.getAdapter().getCount());
        // As asserted, a row shows the date, the amount, a second amount and their total, then a
        // name, the type and the status. The payout of 200 reads 50 and 250 with the bank name; a
        // donation of 100 reads 0 and 100 with the fund named for DON-01.
        assertEquals(Arrays.asList(today(), "N 200.00", "N 50.00", "N 250.00", "First Bank", "payout", "pending"), row(list, 0));
        assertEquals(Arrays.asList(today(), "N 100.00", "N 0.00", "N 100.00", "Children's Aid Fund", "donations",
                "successful"), row(list, 19));
    }

    @Test
    public void payoutHistoryDialogsForNoPayoutsAndNoBankDetails() {
        Activity history = AppTestSupport.openFromDrawer(R.id.nav_payment_history, PayoutHistory.class);
        // With no bank details set yet, the payout screen asks for them first.
        assertEquals("Account information is missing\nPlease set it up to continue", awaitDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(UpdateBankDetails.class.getName(), AppTestSupport.awaitNextActivity(history).getComponent().getClassName());

        // Clears the old dialog so awaitDialogMessage waits for the new one instead of returning
        // the old one at once.
        ShadowAlertDialog.reset();
        Backend.setBank(EMAIL, "First Bank", "0123456789");
        history = AppTestSupport.openFromDrawer(R.id.nav_payment_history, PayoutHistory.class);
        // With bank details but no posts, the screen reports an empty history.
        assertEquals("No payout history\n\nStay active and earn more!", awaitDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(HomeScreen.class.getName(), AppTestSupport.awaitNextActivity(history).getComponent().getClassName());
    }

    /** The intent HomeScreen starts for this drawer item. */
    private static Intent drawer(int item) {
        // Works like AppTestSupport.openFromDrawer but returns the intent unbuilt, so the test can
        // change the network first.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    private static ListView awaitList(Activity history) {
        ListView list = history.findViewById(R.id.list);
        // The adapter appears only after the fetch posts; twenty rows is the full list expected
        // here.
        AppTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20);
        return list;
    }

    private static List<String> row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Builds a fresh row view from the adapter and reads its visible texts in layout order.
        return AppTestSupport.visibleTexts(adapter.getView(position, null, list));
    }

    private static String awaitDialogMessage() {
        // Any dialog satisfies the wait, so an earlier one must be reset before waiting again.
        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String today() {
        // Rows show today's date in this form, since every entry is made during the test.
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date());
    }

    /** A reward/postRequest from this user, sent as the app sends it. */
    private void post(String request) throws Exception {
        // The user's id and product_ver 20 are added to every request body.
        JSONObject body = new JSONObject(request).put("user_id", id).put("product_ver", 20);
        String reply = new Utils().performURLCall("https://rewards.example/api/" + new Variables().getKey()
                + "/json/reward/postRequest", body.toString(), "POST");
        // A reply whose header status is not DONE fails the test at once.
        assertEquals("DONE", new JSONObject(reply).getJSONObject("header").getString("status"));
    }
}
