/*
 * Shows the user's recent payouts fetched from the server. onCreate reads the registration id and
 * login state from shared preferences and starts FetchPayout when InternetDetector reports a
 * connection; otherwise it shows a dialog that leads back to HomeScreen. It then sends
 * unregistered users to WelcomeActivity and logged-out users to Login. FetchPayout sends the
 * product values and user id, checks the header status and code of the reply and, on success,
 * turns up to 20 entries of body.userData into string maps under the KEY_ constants for
 * PayoutAdapter. Other outcomes open dialogs that lead to bank details, an app update or the home
 * screen.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayoutHistory extends AppCompatActivity {

    ListView lv;
    PayoutAdapter adapter;
    Context ctx;
    View progressOverlay;
    /**
     * Filled only by FetchPayout.onPostExecute and never cleared; one fetch runs per onCreate.
     */
    ArrayList<HashMap<String, String>> payoutList = new ArrayList<HashMap<String, String>>();
    // Shared Preferences
    static final String APP_PREF = "SkrinAd_pref";
    /**
     * The status and loggedIn preferences are read in onCreate; onPostExecute declares its own
     * local status, which hides this field there.
     */
    String regID, status, logged;

    // Map keys for payout report
    static final String KEY_PAY_DATE = "pay_date";
    static final String KEY_AMOUNT = "amount";

    static final String KEY_CHARGES = "charges";
    static final String KEY_TOTAL = "total";
    static final String KEY_SERVICE = "service";

    static final String KEY_SERVICE_TYPE = "service_type";
    static final String KEY_STATUS = "status";

    Variables var = new Variables();
    String KEY = var.getKey();
    String PRODUCT_KEY = var.getProductKey();
    int PRODUCT_ID = var.getProductID();
    String APP_VERSION = var.getAppVersion();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the list and progress_overlay ids that this class looks up.
        setContentView(R.layout.activity_reward_history);
        lv = (ListView)findViewById(R.id.list);

        SharedPreferences pref = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
        regID = pref.getString("regID", null);

        // The fetch starts before the login checks below, so it may still be running after a
        // redirect finishes this activity; onPostExecute returns early in that case.
        if (new InternetDetector(this).isConnectedToInternet()) {
            new FetchPayout().execute(); // execute payout list task
        } else {
            if (!isFinishing()) {
                showDialog(); // shows error dialog
            }
        }

        // Link creation
        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();

        status = pref.getString("status", null);
        logged = pref.getString("loggedIn", null);

        // A missing status goes to WelcomeActivity, and status "registered" with loggedIn "no"
        // goes to Login. Other combinations, such as "registered" with no loggedIn value, stay on
        // this screen.
        if(status==null){
            startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
            Toast.makeText(getApplicationContext(), "Please register to continue.", Toast.LENGTH_LONG).show();
            finish();
        } else if (status.equals("registered") && logged != null && logged.equals("no")){
            startActivity(new Intent(getApplicationContext(), Login.class));
            Toast.makeText(getApplicationContext(), "Please login to continue.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The OK button leads back to HomeScreen. The dialog is not marked non-cancelable, so
     * dismissing it another way leaves an empty list on screen.
     */
    protected void showNoPayoutDialog(String message) {

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Exit").setMessage(message).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                finish();
            }
        });
        AlertDialog alert = ab.create();
        alert.show();

    }

    /**
     * Used for server code 117; OK opens UpdateBankDetails and closes this screen.
     */
    protected void showAccountDialog(String message) {

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Exit").setMessage(message).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                startActivity(new Intent(getApplicationContext(), UpdateBankDetails.class));
                finish();
            }
        });
        AlertDialog alert = ab.create();
        alert.show();

    }


    // Displays Alert dialog for Internet connection
    protected void showDialog(){
        // The dialog is non-cancelable, so the only way out is OK, which returns to HomeScreen.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // Setting Dialog Title
        alertDialog.setTitle("Error");
        // Setting Dialog Message
        alertDialog.setMessage("Active internet connection required!\nPlease check and try again");
        // Setting cancelable false
        alertDialog.setCancelable(false);
        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                finish();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    // Should show user update dialog to download latest APK
    protected void showUpdateDialog() {

        // Same flow as in the other screens: the store app first, the web page on
        // ActivityNotFoundException, and then this activity finishes; "No" only shows a toast.
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue")
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")));

                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")));
                        }
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
                    }
                });
        AlertDialog alert = ab.create();
        alert.show();
    }

    public class FetchPayout extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The overlay is looked up here, and onPostExecute hides this same view again.
            progressOverlay = findViewById(R.id.progress_overlay);
            Utils.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
        }

        @Override
        protected String doInBackground(String... arg) {

            // URL to report
            String URL = "https://api.example/api/"+KEY+"/json/report/payouts";

            // Parent Object
            JSONObject parent = new JSONObject();
            JSONObject user = new JSONObject();
            try {

                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", APP_VERSION);
                // When regID is null, the put removes the key and the request carries no user id.
                user.put("id", regID);

                parent.put("user", user);

                // Logging
                Log.e("User ID", ""+regID);
                Log.e("Payout JSON", parent+"");

            } catch (JSONException ie) {
                ie.printStackTrace();
            }
            // The JSON text of parent is passed as the request payload with method "GET". The
            // result is either a reply body or one of the marker strings checked in onPostExecute.
            return new Utils().performURLCall(URL, parent+"", "GET");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The screen already redirected to WelcomeActivity or Login; its result is not shown.
            if (isFinishing()) {
                return;
            }

            // The overlay is hidden before every outcome, so no branch below leaves it showing.
            Utils.animateView(progressOverlay, View.GONE, 0, 200);

            Log.e("Payout History: ", result);

            // "ce" keeps the user on this screen with an empty list, while "uhe" and "ioe" return
            // to HomeScreen.
            if (result.equals("ce")) {
                Toast.makeText(getApplicationContext(), "Connection Error has occurred\nPlease try again", Toast.LENGTH_LONG).show();
            } else if (result.equals("uhe") || result.equals("ioe")) {
                Toast.makeText(getApplicationContext(), "An internal Error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                finish();

            } else {
                try {

                    // try to parse result to JSON

                    JSONObject json = new JSONObject(result); // convert string to JSON
                    JSONObject headerJObj = json.getJSONObject("header"); // we get header object

                    String status = headerJObj.getString("status");

                    String code = headerJObj.getString("code");

                    if (status.equals("DONE") && code.equals("200")) { // if request is successful, status should be "DONE"

                        // The payout rows are read from the "userData" array inside "body"; a
                        // missing key throws and takes the catch path.
                        JSONArray data = json.getJSONObject("body").getJSONArray("userData");

                        if (data.length() > 0){

                            // Only the first 20 entries, in server order, are shown. For example,
                            // 35 entries give j = 20, and 7 entries give j = 7.
                            int j = (data.length() <= 20) ? data.length() : 20;  //number of entries shown, at most 20
                            int i = data.length();  //data length
                            Log.e("Payout lenght", ""+i);

                            for (int x = 0; x < j; x++) {

                                HashMap<String, String> map = new HashMap<String, String>();

                                Log.e("Amount "+x, data.getJSONObject(x).getString("amount"));

                                // convert timestamp
                                int tstamp = Integer.parseInt(data.getJSONObject(x).getString("create_time"));
                                String time = new Utils().convertTimestamp(tstamp);

                                map.put(KEY_PAY_DATE, time);
                                map.put(KEY_AMOUNT, data.getJSONObject(x).getString("amount"));
                                map.put(KEY_CHARGES, data.getJSONObject(x).getString("charges"));
                                map.put(KEY_TOTAL, data.getJSONObject(x).getString("total"));
                                map.put(KEY_SERVICE, data.getJSONObject(x).getString("service"));
                                map.put(KEY_SERVICE_TYPE, data.getJSONObject(x).getString("type"));
                                map.put(KEY_STATUS, data.getJSONObject(x).getString("status"));

                                payoutList.add(map);

                                // The adapter is rebuilt and reattached on every pass, so once the
                                // loop ends the list shows all j rows.
                                adapter = new PayoutAdapter(PayoutHistory.this, payoutList);
                                lv.setAdapter(adapter);
                            }
                        } else {
                            if (!isFinishing()) {
                                showNoPayoutDialog("No payout history\n\nStay active and earn more!");
                            }
                        }
                    } else if(status.equals("ERROR") && code.equals("117")) {
                        showAccountDialog("Account information is missing\nPlease set it up to continue");
                    }else if (status.equals("ERROR") && code.equals("131")) {
                        showUpdateDialog();
                    }
                } catch (JSONException | NumberFormatException je) {
                    Toast.makeText(getApplicationContext(), "Internal Error has Occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                    finish();
                    je.printStackTrace();
                }
            }
        }
    }

}
