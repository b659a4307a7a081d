/*
 * Shows the user's referral code and a table of referral earnings, and caches the table in
 * SharedPreferences so that later opens need no network call. onCreate reads the stored code and
 * the has_referral_map flag. A missing code starts FetchReferralCode, a set flag fills the list
 * through loadMap, and otherwise FetchReferrals asks the server when the device is online. Both
 * tasks send a JSON body naming the product and user through Utils.performURLCall and accept a
 * reply only if its header has status DONE and code 200. On success they write to the same
 * preferences and may restart the activity, so that onCreate redraws from the stored values.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralHistory extends AppCompatActivity {

    /**
     * These keys serve as the row-map keys shared with ReferralAdapter and as the keys inside the
     * saved referral_map JSON. The pay and month keys are also the field names read from each
     * object of the server reply.
     */
    static final String KEY_USER = "user";
    static final String KEY_PAY_ONE = "pay_1";
    static final String KEY_PAY_TWO = "pay_2";
    static final String KEY_PAY_THREE = "pay_3";
    static final String KEY_PAY_FOUR = "pay_4";
    static final String KEY_MONTH_ONE = "month_1";
    static final String KEY_MONTH_TWO = "month_2";
    static final String KEY_MONTH_THREE = "month_3";
    static final String KEY_MONTH_FOUR = "month_4";
    static final String KEY_USER_DATE_CREATED = "create_date";
    /**
     * Preference file used by onCreate, both tasks, saveMap and loadMap, always opened with mode 0
     * (private).
     */
    static final String APP_PREF = "SkrinAd_pref";
    ReferralAdapter adapter;
    ListView lv;
    /**
     * regID comes from preferences and is sent as user.id. When it is null, onCreate never starts
     * FetchReferrals.
     */
    String regID, status, logged;
    ProgressDialog progress;
    TextView ref_code;
    ImageView refresh_referral;
    /**
     * These initializers run when the activity object is built, before onCreate. KEY goes into
     * every request URL path, and the product key and id go into every request body.
     */
    Variables var = new Variables();
    String KEY = var.getKey();
    String PRODUCT_KEY = var.getProductKey();
    int PRODUCT_ID = var.getProductID();
    View progressOverlay;
    Button btnFaceBookShare, btnTwitterShare;
    /**
     * Filled only by FetchReferrals and handed to both the adapter and saveMap; it is cleared
     * before each fill so a second fetch replaces the rows instead of appending to them.
     */
    ArrayList<HashMap<String, String>> referralList = new ArrayList<>();
    /**
     * Set only by the refresh button; it tells FetchReferrals to restart the activity after saving
     * the new rows.
     */
    boolean fromRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_referrer_history);
        lv = (ListView) findViewById(R.id.referralTable);
        ref_code = (TextView) findViewById(R.id.txtReferralCode);
        btnFaceBookShare = (Button) findViewById(R.id.btnFacebookShare);

        ActionBar actionBar = getSupportActionBar();

        // ORs in DISPLAY_SHOW_CUSTOM while keeping the existing options; the custom view set below
        // is shown only with this flag.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

        // A local refresh button, separate from the field of the same name. The right margin of 40
        // is in pixels.
        ImageView refresh_referral = new ImageView(actionBar.getThemedContext());
        refresh_referral.setScaleType(ImageView.ScaleType.CENTER);
        refresh_referral.setImageResource(R.drawable.ic_refresh_white_36dp);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT
                ,Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.rightMargin = 40;
        refresh_referral.setLayoutParams(layoutParams);

        actionBar.setCustomView(refresh_referral);

        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
        regID = pref.getString("regID", null);
        String refCode = pref.getString("ref_code", null);

        // With a stored code the code is shown directly. Without one, sharing is disabled until
        // FetchReferralCode saves a code and restarts the activity, after which this first branch
        // runs.
        if (refCode != null) {
            ref_code.setText(pref.getString("ref_code", "--"));
        }
        else {
            btnFaceBookShare.setEnabled(false);
            new FetchReferralCode().execute();
        }

        // FetchReferrals sets this flag after saveMap. While it is true, opening the screen makes
        // no request and the list comes only from the stored JSON.
        boolean has_referral_history = pref.getBoolean("has_referral_map", false);
        Log.e("has_referral_map", ""+has_referral_history);

        if (has_referral_history) {

            ArrayList<HashMap<String, String>> map_from_pref = loadMap();
            adapter = new ReferralAdapter(this, map_from_pref);
            lv.setAdapter(adapter);
        }
        else {
            if (new InternetDetector(ReferralHistory.this).isConnectedToInternet()) {

                // With no regID nothing is fetched and the list stays empty.
                if (regID != null) {
                    new FetchReferrals().execute();
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        "Action required internet!\nPlease switch on your internet to get referral list!!",
                        Toast.LENGTH_LONG).show();
            }
        }

        refresh_referral.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The refresh drops the stored rows but leaves has_referral_map true, so if this
                // fetch fails the next onCreate loads an empty list: loadMap falls back to "[]".
                // commit writes the removal synchronously before the task starts.
                if (new InternetDetector(ReferralHistory.this).isConnectedToInternet()) {
                    fromRefresh = true;
                    SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                    pref.edit().remove("referral_map").commit();
                    new FetchReferrals().execute();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Action required internet!\nPlease switch on your internet to get referral list!!",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        btnFaceBookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The message embeds refCode as read in onCreate. The button is disabled whenever
                // that value was null, so a click only happens with a stored code.
                String url = "https://install.example/app";
                String message = "Install Skrinad app today to enjoy free cool cash." +
                        "\nPlease remember to use "+refCode+" as your referral code." +
                        "\n\nInstall the app from "+url;

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                startActivity(Intent.createChooser(shareIntent, "Select a platform to share"));
            }
        });

        // This check runs after the fetch tasks may already have started. A null status sends the
        // user to WelcomeActivity, and status "registered" with loggedIn "no" sends them to Login;
        // both close this screen. Any other combination stays here.
        status = pref.getString("status", null);
        logged = pref.getString("loggedIn",null);

        if (status == null){
            //user has not signed up or registered has not been done
            //redirect to registration activity
            Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
            startActivity(i);
            Toast.makeText(getApplicationContext(),
                    "Please register to continue.",
                    Toast.LENGTH_LONG).show();
            finish();
        }
        else if (status.equals("registered")){

            if (logged != null && logged.equals("no")) {

                Intent i = new Intent(getApplicationContext(), Login.class);
                startActivity(i);
                Toast.makeText(getApplicationContext(),
                        "Please login to continue.",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Has a single OK button that only dismisses the dialog; FetchReferrals shows it when the
     * reply body is an empty array.
     */
    protected void showNoReferralDialog(){

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Exit").setMessage("You're yet to refer any user" +
                "\n\nEarn more by telling others about SkrinAd")
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        ab.create().show();
    }

    /**
     * Asks the server for the user's referral code. On success it saves the code under ref_code
     * and restarts the activity so that onCreate displays it and enables sharing.
     */
    public class FetchReferralCode extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The dialog is created and later dismissed only while the activity is not finishing,
            // so no window is shown over a closing activity.
            if (!isFinishing()) {

                progress = new ProgressDialog(ReferralHistory.this);
                progress.setTitle("Fetching Referral Code..");
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // The body has the form {"product_key":…, "product_id":…, "product_ver":20,
            // "user":{"id":regID}}, and Utils.performURLCall sends it with method "GET".
            String URL = "https://api.example/api/" +KEY+ "/json/users/getRefCode";
            JSONObject parent = new JSONObject();
            JSONObject user = new JSONObject();

            try {

                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);
                user.put("id", regID);
                parent.put("user", user);

                Log.e("User ID", ""+regID);
                Log.e("Referral Earnings JSON", ""+parent);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return new Utils().performURLCall(URL, String.valueOf(parent), "GET");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            if (!isFinishing()) {

                progress.dismiss();
            }

                // The result is compared with the marker strings "ce", "uhe" and "ioe" before any
                // JSON parsing. "ce" opens HomeScreen but leaves this activity open behind it,
                // while "uhe" and "ioe" also finish it.
                if (result.equals("ce")){
                    Toast.makeText(getApplicationContext(),
                            "Connection Error has occurred\nPlease try again",
                            Toast.LENGTH_LONG).show();
                    startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                }
                else if (result.equals("uhe") || result.equals("ioe")) {

                    Toast.makeText(getApplicationContext(),
                            "An internal Error has occurred\n" +
                                    "Please try again later",
                            Toast.LENGTH_LONG).show();
                    startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                    finish();
                }
                else {

                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject header = json.getJSONObject("header");
                        String status = header.getString("status");
                        String code = header.getString("code");

                        // Both values must match. For example, status DONE with code "404" goes to
                        // the error toast, and the screen stays open without a code.
                        if (status.equals("DONE") && code.equals("200")) {

                            JSONObject json_body = json.getJSONObject("body");
                            String ref_code = json_body.getString("ref_code");

                            SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString("ref_code", ref_code);
                            edit.apply();

                            // Restarting with the same intent makes onCreate run again and read
                            // the freshly stored ref_code.
                            finish();
                            startActivity(getIntent());
                        }
                        else {
                            Toast.makeText(getApplicationContext(),
                                    "Error fetching referral code.\nPlease contact the administrator",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException je) {
                        Toast.makeText(getApplicationContext(),
                                "An internal error has occurred\n" +
                                        "Please try again later",
                                Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                        finish();
                        je.printStackTrace();
                    }
                }
            }
        }

    /**
     * JSONArray's collection constructor wraps each HashMap as a JSONObject, so one row becomes a
     * string such as [{"user":…,"pay_1":…,"month_1":…}]. The removal is committed synchronously
     * first, and then the new string is applied through the same editor.
     */
    private void saveMap(ArrayList<HashMap<String,String>> inputMap){
        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
        SharedPreferences.Editor edit = pref.edit();

        try
        {
            JSONArray json_arr = new JSONArray(inputMap);
            String json_string  = json_arr.toString();
            edit.remove("referral_map").commit();
            edit.putString("referral_map", json_string);
            edit.apply();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The reverse of saveMap. When referral_map is missing, the default "[]" yields an empty list.
     * Each value is cast to String, so a non-string value throws and the method returns the rows
     * completed before that object.
     */
    private ArrayList<HashMap<String,String>> loadMap()
    {
        ArrayList<HashMap<String,String>> out_final = new ArrayList<>();
        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);

        try
        {
            String json_string = pref.getString("referral_map", new JSONArray().toString());
            JSONArray json_arr = new JSONArray(json_string);

            for (int i = 0; i < json_arr.length(); i++) {

                JSONObject json_obj = json_arr.getJSONObject(i);
                Iterator<String> iterate = json_obj.keys();
                HashMap<String,String> outputMap = new HashMap<>();

                while(iterate.hasNext()) {

                    String key = iterate.next();
                    String value = (String) json_obj.get(key);
                    outputMap.put(key, value);
                }

                out_final.add(outputMap);
            }
        }
        catch (Exception je)
        {
            je.printStackTrace();
        }

        return out_final;
    }

    /**
     * Downloads the referral table, turns each reply object into a row map with formatted dates,
     * binds it to the list, and caches it through saveMap plus the has_referral_map flag.
     */
    public class FetchReferrals extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if (!isFinishing()) {

                // progressOverlay is looked up only here; onPostExecute and the catch block reuse
                // this reference to hide it again.
                progressOverlay = findViewById(R.id.progress_overlay);
                Utils.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                lv.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Sends the same request body as FetchReferralCode, but to the table endpoint.
            String URL = "https://api.example/api/" +KEY+ "/json/users/getRefTable";
            JSONObject parent = new JSONObject();
            JSONObject user = new JSONObject();

            try {

                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);
                user.put("id", regID);
                parent.put("user", user);

                Log.e("User ID", ""+regID);
                Log.e("Referral Earnings JSON", ""+parent);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return new Utils().performURLCall(URL, String.valueOf(parent), "GET");
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // The overlay is hidden and the list shown before the result is inspected, so the list
            // becomes visible again even on error paths.
            if (!isFinishing()) {
                Utils.animateView(progressOverlay, View.GONE, 0f, 200);
                lv.setVisibility(View.VISIBLE);
            }

            // Unlike the other error markers, "ce" only shows a toast, and the screen keeps
            // whatever list it already had.
            if (result.equals("ce")){
                Toast.makeText(getApplicationContext(),
                        "Connection Error has occurred\nPlease try again",
                        Toast.LENGTH_LONG).show();
            }
            else if (result.equals("uhe") || result.equals("ioe")) {

                Toast.makeText(getApplicationContext(),
                        "An internal Error has occurred\n" +
                                "Please try again later",
                        Toast.LENGTH_LONG).show();
                startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                finish();
            }
            else {

                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject header = json.getJSONObject("header");
                    String status = header.getString("status");
                    String code = header.getString("code");

                    if (status.equals("DONE") && code.equals("200")) {

                        // getJSONArray throws when body is missing or is not an array, and that
                        // case ends in the catch below.
                        JSONArray data = json.getJSONArray("body");

                        if (data != null && data.length() > 0){

                            // User and pay values are copied as strings. create_date and each
                            // month value are parsed as ints and formatted by
                            // Utils.convertTimestamp; for example, month_1 "1500000000" becomes
                            // the int 1500000000 before formatting.
                            int i = data.length();
                            Log.e("Referral lenght", ""+i);

                            referralList.clear();
                            for (int k = 0; k < i; k++){

                                HashMap<String, String> map = new HashMap<>();

                                map.put(KEY_USER, data.getJSONObject(k).getString("user"));
                                Log.e("Referal "+(k+1), data.getJSONObject(k).getString("user"));
                                // Each timestamp arrives as a string that must parse as an int;
                                // non-digits or values above 2147483647 end in the catch below.
                                map.put(KEY_USER_DATE_CREATED, new Utils().convertTimestamp(
                                        Integer.parseInt(data.getJSONObject(k).getString("create_date"))));
                                map.put(KEY_PAY_ONE, data.getJSONObject(k).getString(KEY_PAY_ONE));
                                map.put(KEY_MONTH_ONE, new Utils().convertTimestamp(
                                        Integer.parseInt(data.getJSONObject(k).getString(KEY_MONTH_ONE))));

                                map.put(KEY_PAY_TWO, data.getJSONObject(k).getString(KEY_PAY_TWO));
                                map.put(KEY_MONTH_TWO, new Utils().convertTimestamp(
                                        Integer.parseInt(data.getJSONObject(k).getString(KEY_MONTH_TWO))));

                                map.put(KEY_PAY_THREE, data.getJSONObject(k).getString(KEY_PAY_THREE));
                                map.put(KEY_MONTH_THREE, new Utils().convertTimestamp(
                                        Integer.parseInt(data.getJSONObject(k).getString(KEY_MONTH_THREE))));

                                map.put(KEY_PAY_FOUR, data.getJSONObject(k).getString(KEY_PAY_FOUR));
                                map.put(KEY_MONTH_FOUR, new Utils().convertTimestamp(
                                        Integer.parseInt(data.getJSONObject(k).getString(KEY_MONTH_FOUR))));
                                referralList.add(map);

                                // The adapter is rebuilt after every added row, so the last pass
                                // binds the complete list.
                                adapter=new ReferralAdapter(ReferralHistory.this, referralList);
                                lv.setAdapter(adapter);
                            }

                            // Saving and setting the flag happen only when the reply has at least
                            // one row; an empty array leaves the cache untouched and shows the
                            // no-referral dialog instead.
                            saveMap(referralList);

                            SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putBoolean("has_referral_map", true);
                            edit.apply();

                            // Only a refresh restarts the activity. On a first load the list bound
                            // in the loop is already on screen.
                            if (fromRefresh) {

                                finish();
                                startActivity(getIntent());
                            }
                        }
                        else {

                            if (!isFinishing()) {
                                showNoReferralDialog();
                            }
                        }
                    }
                }
                catch (JSONException | NumberFormatException je) {
                    Utils.animateView(progressOverlay, View.GONE, 0f, 200);
                    Toast.makeText(getApplicationContext(),
                            "An internal error has occurred\n" +
                                    "Please try again later",
                            Toast.LENGTH_LONG).show();
                    startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                    finish();
                    je.printStackTrace();
                }
            }
        }
    }
}
