/*
 * Shows the signed-in user's reward payment history, fetched from a web API, in a ListView.
 * onCreate reads the registration id and status from shared preferences and starts the
 * FetchEarnings task when the device is online; otherwise it shows a blocking dialog that leads
 * back to HomeScreen. Unregistered or logged-out users are then sent to WelcomeActivity or Login.
 * FetchEarnings shows a progress overlay, posts a JSON body holding the product and user
 * identifiers, and on return either reports an error or fills rewardList, which RewardAdapter
 * draws into lv. The activity and its inner task share regID, rewardList, lv, adapter and
 * progressOverlay.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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

public class RewardHistory extends AppCompatActivity {

    //Key & App version variables
    Variables var = new Variables();
    /**
     * KEY becomes a path segment of the request URL, while PRODUCT_KEY and PRODUCT_ID go into the
     * request body.
     */
    String KEY = var.getKey(), PRODUCT_KEY = var.getProductKey(), APP_VERSION = var.getAppVersion();
    int PRODUCT_ID = var.getProductID();

    //XML components
    View progressOverlay;

    /**
     * regID comes from the "regID" preference and is sent as user.id; status and logged only
     * decide the redirect in onCreate.
     */
    String regID, status, logged;
    /**
     * Each map holds one row under the KEY_AMOUNT and KEY_PAY_DATE keys; the same list object is
     * handed to RewardAdapter.
     */
    ArrayList<HashMap<String, String>> rewardList = new ArrayList<>();
    ListView lv;
    RewardAdapter adapter;

    //Constants
    static final String KEY_AMOUNT = "amount";
    static final String KEY_PAY_DATE = "pay_date";
    /**
     * The preference file every lookup here reads from, opened with mode 0 (private).
     */
    static final String APP_PREF = "SkrinAd_pref";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_reward_history);
        //Initialize ListView
        lv = (ListView)findViewById(R.id.list);
        //Retrieving shared pref
        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);

        // Null when no id was ever saved; the task still runs and sends that value.
        regID = pref.getString("regID", null);

        //CHECK IF INTERNET IS ACTIVE
        InternetDetector id = new InternetDetector(this);
        // The fetch starts only when a connection is detected, so no request is made while
        // offline.
        if(id.isConnectedToInternet()){
            new FetchEarnings().execute();
        }
        else
        {
            showDialog();
        }

        //Get uri
        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();

        status = pref.getString("status", null);
        logged = pref.getString("loggedIn", null);

        // These checks run after the task has already started, which is why onPostExecute first
        // tests isFinishing.
        if (status == null) {
            Intent reg = new Intent(getApplicationContext(), WelcomeActivity.class);
            startActivity(reg);
            Toast.makeText(getApplicationContext(), "Please register to continue.", Toast.LENGTH_LONG).show();
            finish();
        } else if (status.equals("registered") && logged != null && logged.equals("no")) {
            Intent log = new Intent(getApplicationContext(), Login.class);
            startActivity(log);
            Toast.makeText(getApplicationContext(), "Please login to continue.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**

     * Method used to show Dialog when no reward history

     */
    protected void showNoRewardDialog() {
        // OK only dismisses the dialog, so the activity stays open with an empty list.
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Exit")
                .setMessage("No reward history\n\nHurry up to improve your earnings")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int which) {
                        diag.dismiss();
                    }
                });
        // Create and show alert dialog
        AlertDialog ad = ab.create();
        ad.show();
    }


    /**

     * Method used to show Dialog when no internet connection

     */
    protected void showDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(RewardHistory.this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Active internet connection required!\nPlease check and try again");
        // Back cannot close this dialog, so OK, which opens HomeScreen and finishes, is the only
        // way out.
        alertDialog.setCancelable(false);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(RewardHistory.this.getApplicationContext(), HomeScreen.class));
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**

     * Method used to show Dialog when update is required

     */
    protected void showUpdateDialog(){
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue")
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int which) {
                        try {
                            // The market: URI opens the store app. When no activity handles it,
                            // the catch falls back to the web store page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.lanlano.biola.skrin_ad")));
                        } catch (ActivityNotFoundException anf) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.lanlano.biola.skrin_ad")));

                        }
                        // The activity finishes after either store intent is started.
                        RewardHistory.this.finish();

                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining only closes the dialog and warns; the activity keeps running.
                dialog.cancel();
                Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
            }
        });
        // Create and show alert dialog
        AlertDialog ad = ab.create();
        ad.show();
    }


    public class FetchEarnings extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Looked up here because onPreExecute runs on the UI thread before doInBackground;
            // onPostExecute hides the same view.
            progressOverlay = RewardHistory.this.findViewById(R.id.progress_overlay);
            Utils.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
        }

        @Override
        protected String doInBackground(String... arg) {

            // PROCESS NETWORK CALL AND RECEIVE FEEDBACK
            String URL = "https://app.example/api/" + KEY + "/json/report/earnings";

            // SET REQUEST BODY
            JSONObject parent = new JSONObject(), user = new JSONObject();

            // If a put fails, the exception is only printed and the partly built body is still
            // sent.
            try {
                // Body starts here...
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);
                user.put("id", regID);
                parent.put("user", user);

                // The empty-string prefix keeps a null regID loggable as the text "null".
                Log.e("User ID", ""+regID);

            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            // RECEIVE FEEDBACK FROM NETWORK CALL METHOD

            return new Utils().performURLCall(URL, String.valueOf(parent), "GET");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // The screen already redirected to WelcomeActivity or Login; its result is not shown.
            if (isFinishing()) {
                return;
            }

            Utils.animateView(progressOverlay, View.GONE, 0, 200);

            // performURLCall returns either a short code ("ce", "uhe", "ioe") or the reply text.
            // "ce" only shows a toast and leaves the user on this screen.
            if (result.equals("ce")) {
                Toast.makeText(getApplicationContext(), "Connection Error has occurred\nPlease try again", Toast.LENGTH_LONG).show();
            } else if (result.equals("uhe") || result.equals("ioe")) {
                Toast.makeText(getApplicationContext(), "An internal Error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                finish();
            } else {
                try {
                    // Expected shape:
                    // {"header":{"status","code"},"body":{"userData":[{"amount","pay_time"},...]}}.
                    // Any other status or code falls through silently, leaving the list empty with
                    // no message.
                    JSONObject json = new JSONObject(result), header = json.getJSONObject("header");
                    String status = header.getString("status"), code = header.getString("code");

                    if(status.equals("DONE") && code.equals("200")){
                        JSONObject body = json.getJSONObject("body");
                        JSONArray data = body.getJSONArray("userData");

                        if(data.length() > 0){
                            // The first entry is read only for logging, but a missing "amount"
                            // here already jumps to the catch.
                            JSONObject owo = data.getJSONObject(0);
                            String owo1 = owo.getString("amount");
                            Log.e("Owo", owo1+"");

                            int total;

                            // At most 20 rows are shown. With 35 entries the first 20 appear; with
                            // 7 entries all 7 appear.
                            if(data.length() > 20){
                                total = 20;
                            }else{
                                total = data.length();
                            }
                            int i = data.length();
                            Log.e("Reward lenght", ""+i);
                            // Rows keep the server's order, since k walks indices 0 to total-1.
                            for(int k = 0; k < total; k++){
                                HashMap<String, String> map = new HashMap<String, String>();
                                String amount, payDate;
                                int pay;

                                Log.e("Amount " + k, data.getJSONObject(k).getString("amount"));
                                Log.e("Paydate " + k, data.getJSONObject(k).getString("pay_time"));
                                amount = data.getJSONObject(k).getString("amount");
                                map.put(KEY_AMOUNT, amount);
                                payDate = data.getJSONObject(k).getString("pay_time");
                                // pay_time must be a whole number that fits in an int, because
                                // convertTimestamp takes the parsed int; other text ends in the
                                // catch below.
                                pay = Integer.parseInt(payDate);
                                // The parsed seconds value is turned into display text by
                                // convertTimestamp and stored under KEY_PAY_DATE.
                                map.put(KEY_PAY_DATE, new Utils().convertTimestamp(pay));

                                rewardList.add(map);

                                // A new adapter is built and attached on every pass, so after the
                                // loop lv shows the adapter that holds all total rows.
                                adapter = new RewardAdapter(RewardHistory.this, rewardList);
                                lv.setAdapter(adapter);
                            }

                        }else{
                            // An empty userData array is reported with a dialog rather than a
                            // toast.
                            RewardHistory.this.showNoRewardDialog();
                        }

                    }
                } catch (JSONException | NumberFormatException je) {
                    // A malformed reply is handled like "uhe" and "ioe": the user gets a toast and
                    // is sent back to HomeScreen.
                    Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                    // The same HomeScreen redirect is used as for "uhe" and "ioe", so a bad reply
                    // never leaves a half-filled list on screen.
                    startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                    finish();
                    // The trace is printed after finish(), which does not stop this method from
                    // running to its end.
                    je.printStackTrace();
                }
            }
        }
    }
}
