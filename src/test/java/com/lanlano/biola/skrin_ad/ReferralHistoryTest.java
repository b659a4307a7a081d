/*
 * Tests the referral history screen: fetching the user's referral code, building the table of
 * referred users, restarting itself, refreshing, sharing the code, and the dialog shown with no
 * referrals. setUp creates the logged-in referrer and reads the code the backend gave them, and
 * watch reports one advert impression and click for a referred user so they earn a reward. When
 * the fetched table is stored, the screen sets has_referral_map and restarts itself. The restarted
 * screen must then show the table from what was stored, even with the backend stopped. The
 * expected helper rebuilds a full row from the join time recorded in setUp.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReferralHistoryTest {

    /**
     * One day in seconds, 86400, to match the seconds in joined.
     */
    private static final long DAY = 24 * 3600;
    private String id, code;
    private long joined;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackend();
        id = Backend.addUser("Obi", "Ada", "ada@example.com", "pw", "");
        code = Backend.account("ada@example.com").getString("ref_code");
        AppTestSupport.loggedIn(id).commit();
        // Taken in seconds right after the user is created; expected uses it as the join date
        // shown in each row.
        joined = System.currentTimeMillis() / 1000;
    }

    /** Reports an impression and a click of an advert for a user, as UpdateService does. */
    private static void watch(String user) throws Exception {
        // One impression and one click at time 1, reported for the given user id.
        JSONObject row = new JSONObject().put("id", "AD1001").put("user_id", user).put("impression", 1)
                .put("impression_time", 1).put("click", 1).put("click_time", 1);
        JSONObject body = new JSONObject().put("product_key", "pk-5d81e4b6").put("product_id", 1)
                .put("product_ver", 20).put("advert", new JSONArray().put(row));
        // Sends the report through Utils.performURLCall to the advert update endpoint, building
        // the URL with the key from Variables.
        String reply = new Utils().performURLCall("https://adservice.example/api/" + new Variables().getKey()
                + "/json/advert/update", body.toString(), "POST");
        // The reply is the assertion message, so a refused report shows what the server said.
        assertTrue(reply, reply.contains("DONE"));
    }

    private static ListView table(ReferralHistory r) {
        return r.findViewById(R.id.referralTable);
    }

    private static List<String> row(ReferralHistory r, int i) {
        // Renders row i straight from the adapter, so its texts can be read without laying out the
        // list.
        return AppTestSupport.visibleTexts(table(r).getAdapter().getView(i, null, table(r)));
    }

    private List<String> expected(String name, String first) {
        Utils u = new Utils();
        // Dates step in 30-day periods from joining: for joined = J the columns are J, J +
        // 2592000, J + 5184000, J + 7776000 and J + 10368000; only the first amount varies, the
        // other three are "N 0.00".
        return Arrays.asList(name, "Joined ", u.convertTimestamp(joined), u.convertTimestamp(joined + 30 * DAY),
                u.convertTimestamp(joined + 60 * DAY), u.convertTimestamp(joined + 90 * DAY),
                u.convertTimestamp(joined + 120 * DAY), "N " + first, "N 0.00", "N 0.00", "N 0.00");
    }

    @Test
    public void fetchesCodeAndTableKeepsThemAndShares() throws Exception {
        // Bola and Chi sign up with the referrer's code and Dan with none, so only two rows are
        // expected.
        String bola = Backend.addUser("Eze", "Bola", "bola@example.com", "pw", code);
        Backend.addUser("Uche", "Chi", "chi@example.com", "pw", code);
        Backend.addUser("Ode", "Dan", "dan@example.com", "pw", "");
        Backend.credit("bola@example.com", 200);
        // Bola is credited 200 and then watches one advert, and their row's first amount is
        // expected to be 1.50; Chi watches nothing and gets 0.00.
        watch(bola);

        ReferralHistory first = AppTestSupport.openFromDrawer(R.id.nav_referral_history, ReferralHistory.class);
        // Waits for both the stored table flag and the self-restart intent, since the screen sets
        // one and then starts the other.
        AppTestSupport.await(() -> AppTestSupport.prefs().getBoolean("has_referral_map", false)
                && Shadows.shadowOf(first).peekNextStartedActivity() != null);
        // With no code in preferences at first, the screen fetched and stored it.
        assertEquals(code, AppTestSupport.prefs().getString("ref_code", null));
        Intent restart = Shadows.shadowOf(first).getNextStartedActivity();
        assertEquals(ReferralHistory.class.getName(), restart.getComponent().getClassName());

        Backend.stop();
        ReferralHistory r;
        try {
            // Built while the backend is stopped, so the code and both rows must come from what
            // the first screen stored.
            r = Robolectric.buildActivity(ReferralHistory.class, restart).setup().get();
        } finally {
            Backend.start();
        }
        assertEquals(code, ((TextView) r.findViewById(R.id.txtReferralCode)).getText().toString());
        assertEquals(2, table(r).getAdapter().getCount());
        assertEquals(expected("Bola Eze", "1.50"), row(r, 0));
        // Rows follow signup order and show other names before last name.
        assertEquals(expected("Chi Uche", "0.00"), row(r, 1));

        r.findViewById(R.id.btnFacebookShare).performClick();
        Intent chooser = Shadows.shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT; its text must carry the
        // referral code.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("use " + code + " as your referral code"));
    }

    @Test
    public void tableFetchedWithAStoredCodeStaysShownAndRefreshFetchesAgain() throws Exception {
        AppTestSupport.prefs().edit().putString("ref_code", code).commit();
        watch(Backend.addUser("Eze", "Bola", "bola@example.com", "pw", code));
        ReferralHistory r = AppTestSupport.openFromDrawer(R.id.nav_referral_history, ReferralHistory.class);
        AppTestSupport.await(() -> AppTestSupport.prefs().getBoolean("has_referral_map", false));
        // Waits until the list has laid out its single child, so the row checks see the fetched
        // table.
        AppTestSupport.await(() -> table(r).getChildCount() == 1);
        assertEquals(1, table(r).getAdapter().getCount());
        assertEquals(expected("Bola Eze", "1.50"), row(r, 0));

        Backend.addUser("Uche", "Chi", "chi@example.com", "pw", code);
        // The custom action bar view works as a refresh that restarts the screen and fetches
        // again.
        r.getSupportActionBar().getCustomView().performClick();
        Intent restart = AppTestSupport.awaitNextActivity(r);
        ReferralHistory again = Robolectric.buildActivity(ReferralHistory.class, restart).setup().get();
        assertEquals(2, table(again).getAdapter().getCount());
        // The restarted screen shows the new referral as the second row.
        assertEquals(expected("Chi Uche", "0.00"), row(again, 1));
    }

    @Test
    public void noReferralsGivesTheYetToReferDialog() {
        AppTestSupport.prefs().edit().putString("ref_code", code).commit();
        // Dan signs up without the code, so the referrer has no referrals.
        Backend.addUser("Ode", "Dan", "dan@example.com", "pw", "");
        AppTestSupport.openFromDrawer(R.id.nav_referral_history, ReferralHistory.class);
        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Shadows.shadowOf(dialog).getMessage().toString().startsWith("You're yet to refer any user"));
        // With no referrals the dialog is shown and has_referral_map is never set.
        assertTrue(!AppTestSupport.prefs().getBoolean("has_referral_map", false));
    }
}
