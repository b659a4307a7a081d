/*
 * Decides where the app goes after a short animated splash, based on the registration and login
 * flags kept in the "SkrinAd_pref" preferences file. onCreate stores the messaging token, starts
 * an IP lookup when online, reads the saved flags into fields and posts a Splash runnable. That
 * runnable opens WelcomeActivity, HomeScreen or Login, and when online it also starts a balance
 * refresh. The AsyncTask inner classes make network calls in the background and write their
 * results back into the same preferences file. FetchUser and FetchPoint show an update dialog when
 * the server answers with code 131, and onDestroy removes the pending runnable so Splash cannot
 * start a screen after this one is gone.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    /**
     * Name of the preferences file that every read and write in this class uses; mode 0 opens it
     * as private to the app.
     */
    static final String APP_PREF = "SkrinAd_pref";
    /**
     * Filled from preferences in onCreate and read later by Splash and the tasks: status and
     * logged decide the routing, regID is sent as the user id in each request, and the balance
     * fields and ip hold the latest results.
     */
    String status, id, logged, regID, refCode, current_balance, total_earnings, total_payout, ip;
    /**
     * These values are read once, when the activity object is constructed and before onCreate
     * runs, and every request built below reuses them.
     */
    Variables var = new Variables();
    String KEY = var.getKey();
    String PRODUCT_KEY = var.getProductKey();
    int PRODUCT_ID = var.getProductID();
    String APP_VERSION = var.getAppVersion();
    /**
     * Created during construction on the main thread, so the runnables it posts run on the UI
     * thread and may start activities.
     */
    Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        new MyFirebaseInstanceIDService().onTokenRefresh();
        // The listener is bound to this activity, so it is dropped if the activity stops before
        // the token arrives; otherwise the token is saved under "cloud_msg_token".
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(SplashScreen.this,
                new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("cloud_msg_token",newToken);
                        // apply writes to disk in the background, so this callback does not block
                        // the main thread.
                        edit.apply();
                        Log.e("newToken",newToken);
                    }
                });

        // permit all operations on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        TextView loading = (TextView) findViewById(R.id.loading);
        ImageView logo = (ImageView) findViewById(R.id.slideLogo);

        // check for internet connection
        if (new InternetDetector(getApplicationContext()).isConnectedToInternet()) {
            // Without a connection the lookup is skipped, and any "ip" already stored keeps its
            // old value.
            new FetchLocation().execute();
        }
        // These four values are read only here; later changes written by FetchUser update the
        // stored preferences but not the status and logged fields that Splash checks.
        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
        regID = pref.getString("regID", null);
        status = pref.getString("status", null);
        logged = pref.getString("loggedIn", null);
        refCode = pref.getString("ref_code", null);

        if (status == null) {
            Log.e("Device Status  jfjjf", "null");
        } else {
            Log.e("Device Status  jfjjf", status);
        }
        if (logged != null) {
            Log.e("Device Status  jfjjf", status);

        }
        if (logged == null) {
            Log.e("Logged", "null");
        }

        Animation animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slider);
        logo.setVisibility(View.VISIBLE);
        logo.startAnimation(animSlide);
        loading.setVisibility(View.VISIBLE);

        if (status == null) {
            Log.e("Device Status", "null");
        }

        // Splash runs on the main thread after 2000 ms, whether or not the logo animation has
        // ended, unless this screen is destroyed first.
        handler.postDelayed(new Splash(),2000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler, so a Splash
        // still inside its 2000 ms delay never runs.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Routing: a null status opens WelcomeActivity, "registered" with loggedIn "yes" opens
     * HomeScreen, and "registered" with "no" opens Login. Any other combination, such as
     * "registered" with a null loggedIn, opens nothing, and the splash stays up.
     */
    class Splash implements Runnable {
        @Override
        public void run() {
            if (status == null) {
                startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
                SplashScreen.this.finish();
            } else {
                if (new InternetDetector(SplashScreen.this).isConnectedToInternet()) {
                    // Starts for every non-null status, before routing; its result goes to
                    // preferences, and on a connection or parse error it finishes this activity.
                    new FetchPoint().execute();

                }
                if (status.equals("registered") && logged!=null && logged.equals("yes")) {

                    // The profile is fetched again only when the install time differs from the
                    // last-update time and no "ref_code" is stored. finish() is called just below,
                    // so the task's own HomeScreen start is normally skipped, but it still saves
                    // the profile.
                    if (isInstallFromUpdate() && refCode == null) {
                        new FetchUser().execute();
                    }
                    Intent in = new Intent(getApplicationContext(), HomeScreen.class);
                    // Marks the start as coming from the splash; FetchUser's own start uses
                    // "fromLogin" instead.
                    in.putExtra("fromSplash", true);
                    startActivity(in);
                    SplashScreen.this.finish();
                } else if (status.equals("registered") && logged!=null && logged.equals("no")) {

                    startActivity(new Intent(getApplicationContext(), Login.class));
                    SplashScreen.this.finish();
                }

            }
        }
    }

    /**
     * Opens the given URL with ACTION_VIEW in a new task; if no app can handle it, startActivity
     * throws ActivityNotFoundException.
     */
    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * "Update Now" tries the market scheme first, falls back to the web store page when no app
     * handles it, and then finishes this activity. "No" only dismisses the dialog and shows a
     * warning toast.
     */
    protected void showUpdateDialog(){
        final AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue")
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int num) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")));
                        }
                        finish();

                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getApplicationContext(),"Please note that SKRINAD will not function well until the required update is made",Toast.LENGTH_LONG).show();

                    }
                });

        ab.create().show();
    }
    /**
     * Clears all preferences and the "db_advert" database whenever the installed versionCode
     * differs from the stored "last_version", then records the current code. A missing key reads
     * as -1, so the first run always clears. Example: stored 19 and installed 20 clears and stores
     * 20; the next run finds 20 equal to 20 and logs "None".
     */
    public void clearData (){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int mCurrentVersion = pInfo.versionCode;

            final SharedPreferences mSharedPreferences = getSharedPreferences(APP_PREF,0);
            final SharedPreferences.Editor mEditor = mSharedPreferences.edit();

            mEditor.apply();
            int last_version = mSharedPreferences.getInt("last_version", -1);

            if(last_version != mCurrentVersion) {
                //Clear data here
                mEditor.clear().apply();
                Log.e("SharedPrefCleared", "Cleared");
                getApplicationContext().deleteDatabase("db_advert");
                Log.e("DataBaseCleared", "Cleared");
            } else{
                Log.e("DataWipe", "None");
            }
            // Written after any clear, so the version record survives the wipe; commit writes it
            // before the method returns.
            mEditor.putInt("last_version", mCurrentVersion);
            mEditor.commit();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the install and last-update times match, meaning the app has never been
     * updated; it also returns true if the package lookup fails.
     */
    public boolean isFirstInstall() {
        try {
            long firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            if (firstInstallTime == lastUpdateTime) {
                return true; // first install so no update
            } else {
                return false; // has been update so no first install
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }

    }

    /**
     * The opposite test to isFirstInstall, except that a failed lookup gives false, so Splash then
     * skips the profile re-fetch.
     */
    public boolean isInstallFromUpdate() {
        try {
            long firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            long lastUpdateTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            if (firstInstallTime != lastUpdateTime) {
                return true; // not first install
            } else {
                return false; // first install
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Logs the Base64 of a SHA-1 digest ("SHA" in the Java security provider) of each signing
     * certificate of this package; both exceptions are swallowed without output.
     */
    public void printhashkey(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.lanlano.biola.skrin_ad",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }


    /**
     * Restores the user's profile from the server into preferences, marks the device registered
     * and logged in, then opens HomeScreen with "fromLogin" unless this screen has already handed
     * on to it.
     */
    private class FetchUser extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg) {
            Utils sh = new Utils();
            // Builds the product fields plus the regID as the user id; onPostExecute treats "ce",
            // "uhe" and "ioe" as failure markers and any other reply as JSON.
            String URL = "https://service.example/api/" + KEY + "/json/users/getDetails";
            JSONObject parent = new JSONObject();
            JSONObject user = new JSONObject();
            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);
                user.put("id", regID);
                parent.put("user", user);
                // If a put fails, the exception is only printed, and the partly built object is
                // still sent.
                Log.e("JSON", "" + parent);

            } catch (JSONException ie) {
                ie.printStackTrace();
            }
            return sh.performURLCall(URL, String.valueOf(parent), "POST");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("User details : ", result);
            // Besides the markers, the reply must be JSON with a header holding "status" and
            // "code"; a missing key throws JSONException, which is printed, and the reply is
            // dropped.
            if(result.equals("ce")){

                Toast.makeText(getApplicationContext(), "Connection Error has occurred\nPlease try again", Toast.LENGTH_LONG).show();
            }else if(result.equals("uhe") || result.equals("ioe")){
                Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
            }else {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject header = json.getJSONObject("header");
                    String status = header.getString("status");
                    String code = header.getString("code");
                    if (status.equals("DONE") && code.equals("200")) {
                        JSONObject body = json.getJSONObject("body");
                        JSONObject data = body.getJSONObject("userData");
                        String user_id = data.getString("ref");
                        String lastName = data.getString("last_name");
                        String otherNames = data.getString("other_names");
                        String email = data.getString("email");
                        String phone = data.getString("phone");
                        // Read and discarded, so a reply without "status" throws here. Every
                        // getString comes before the first write, so a partial profile is never
                        // saved.
                        data.getString("status");
                        String gender = data.getString("gender");
                        String ageRange = data.getString("ageRange");
                        String interest = data.getString("preference");
                        String ref_code=data.getString("ref_code");
                        // Updates the field as well as the stored "regID", so later requests from
                        // this activity use the server's id.
                        regID = user_id;

                        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("regOtherNames", otherNames);
                        edit.putString("regLastName", lastName);
                        edit.putString("regEmail", email);
                        edit.putString("regGender", gender);
                        edit.putString("regAgeGroup", ageRange);
                        edit.putString("regPassword", "");
                        edit.putString("regInterest", interest);
                        edit.putString("regReferralCode", ref_code);
                        // Setting "yes" and "registered" makes the next launch route straight to
                        // HomeScreen.
                        edit.putString("loggedIn", "yes");
                        edit.putString("status", "registered");
                        edit.putString("ref_code", ref_code);
                        edit.putString("regID", user_id);
                        edit.apply();
                        // Phone is saved in a second apply only when it is non-empty, so an empty
                        // reply leaves any stored "regPhone" unchanged.
                        if (!phone.equals("")) {
                            edit.putString("regPhone", phone);
                            edit.apply();
                        }
                        //start HomeScreen, unless Splash has already started it
                        if (!isFinishing()) {
                            Intent intent = new Intent(getApplicationContext(), HomeScreen.class);
                            intent.putExtra("fromLogin", true);
                            startActivity(intent);
                            SplashScreen.this.finish();
                        }
                    } else if (status.equals("ERROR") && code.equals("107")) {

                    } else if (status.equals("ERROR") && code.equals("131")) {
                        //redirect
                        if (!isFinishing()) {
                            showUpdateDialog();
                        }
                    } else if (status.equals("ERROR") && code.equals("109")) {

                    } else if (status.equals("ERROR") && code.equals("108")) {

                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

        }
    }

    /**
     * Reads the first line of a plain-text reply from an external IP lookup; it returns null on an
     * I/O error or an empty reply, and preferences are then left unchanged.
     */
    public class FetchLocation extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg) {
            String str = null;
            try {
                URL url = new URL("http://api.ipify.org");
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                url.openStream(), "UTF-8"));
                str = in.readLine();
                in.close();
                if (str != null) {
                    return str;
                }


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException io) {
                io.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // Kept in the field and also saved under "ip" for other screens to read from the
                // same file.
                ip = result;

                SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("ip", ip);
                Log.e("IP from SplashScreen", ip);
                editor.apply();

            }
        }
    }

    /**
     * Fetches current balance, total earnings and total payout for regID and caches them in
     * preferences; the JSON body is passed to performURLCall with "GET".
     */
    public class FetchPoint extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg) {
            Utils sh = new Utils();
            String URL = "https://service.example/api/" + KEY + "/json/users/getbalance";
            JSONObject parent = new JSONObject();
            JSONObject user = new JSONObject();
            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);
                user.put("id", regID);
                parent.put("user", user);
                Log.e("JSON here", "" + parent);

            } catch (JSONException ie) {
                ie.printStackTrace();
            }
            return sh.performURLCall(URL, String.valueOf(parent), "GET");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Unlike FetchUser, a failure here also finishes the activity, so the splash closes
            // even if Splash opened nothing.
            if(result.equals("ce")){
                Toast.makeText(getApplicationContext(), "Connection Error has occurred", Toast.LENGTH_LONG).show();
                finish();
            }else if(result.equals("uhe") || result.equals("ioe")){
                Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                finish();
            }else {
                Log.e("Balance Report: ", result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject header = json.getJSONObject("header");
                    String status = header.getString("status");
                    String code = header.getString("code");
                    if (status.equals("DONE") && code.equals("200")) {
                        JSONObject body = json.getJSONObject("body");
                        // Each of the three keys must be present in body, or JSONException leads
                        // to the error toast and finish below; the keys are read as the server
                        // spells them.
                        current_balance = body.getString("curent_balance");
                        total_earnings = body.getString("total_earnings");
                        total_payout = body.getString("total_payout");
                        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("current_balance", current_balance);
                        edit.putString("total_earnings", total_earnings);
                        edit.putString("total_payout", total_payout);
                        edit.apply();
                    } else if (status.equals("ERROR") && code.equals("131")) {
                        //redirect
                        if (!isFinishing()) {
                            showUpdateDialog();
                        }
                    } else if (status.equals("ERROR") && code.equals("109")) {

                    } else if (status.equals("ERROR") && code.equals("108")) {

                    } else if (status.equals("ERROR") && code.equals("107")) {

                    }

                } catch (JSONException je) {
                    // A malformed reply closes the splash after a toast, the same way a connection
                    // failure does.
                    je.printStackTrace();
                    Toast.makeText(getApplicationContext(), "An internal Error has occurred\n Please try again later", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

        }
    }

}
