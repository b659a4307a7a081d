/*
 * Shows the animated splash and, after 5000 ms, routes by the "status" and "loggedIn" values in
 * the default shared preferences. A null status opens Register, registered and logged in opens
 * HomeScreen, and registered and logged out opens Login. onDestroy removes the pending runnable.
 * RefreshAdvert builds a request from its two arguments and discards the reply.
 */
package com.lanlano.biola.skrin_ad;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen_bk extends AppCompatActivity {

    String status, id, logged;
    Variables var = new Variables();
    String KEY = var.getKey();
    String PRODUCT_KEY = var.getProductKey();
    int PRODUCT_ID = var.getProductID();
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        TextView loading = (TextView) findViewById(R.id.loading);
        ImageView logo = (ImageView) findViewById(R.id.slideLogo);

        Animation animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slider);
        logo.setVisibility(View.VISIBLE);
        logo.startAnimation(animSlide);
        loading.setVisibility(View.VISIBLE);

        // Read from the default preferences, not the "SkrinAd_pref" file that SplashScreen uses,
        // so values stored there are not seen here.
        status = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("status", null);
        logged = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("loggedIn", null);
        id = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("regID", null);



        handler.postDelayed(new Splash(), 5000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending Splash so it cannot start a screen after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Expects at least two arguments that fill the advert object; with fewer, the background step
     * throws ArrayIndexOutOfBoundsException.
     */
    private class RefreshAdvert extends AsyncTask<String, String, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public String doInBackground(String... arg) {
            Utils sh = new Utils();
            final String URL = "https://service.example/api/" + KEY + "/json/users/login";
            JSONObject parent = new JSONObject();
            JSONObject advert = new JSONObject();
            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                advert.put("id", arg[0]);
                advert.put("device", arg[1]);
                advert.put("location", arg[1]);
                parent.put("advert", advert);
                Log.e("JSON", "" + parent);
            } catch (JSONException ie) {
                ie.printStackTrace();
            }
            return sh.performURLCall(URL, String.valueOf(parent), "POST");
        }

        @Override
        public void onPostExecute(String result) {
            // The server reply is ignored, so success and failure look the same to the caller.
            super.onPostExecute(result);
        }
    }

    /**
     * Any other combination, such as an unknown status or a null loggedIn, opens Register without
     * finishing, which leaves the splash beneath it.
     */
    class Splash implements Runnable {
        @Override
        public void run() {
            if (status == null) {
                startActivity(new Intent(SplashScreen_bk.this, Register.class));
                SplashScreen_bk.this.finish();
            } else if (status.equals("registered") && logged != null && logged.equals("yes")) {
                 id=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("regID",null);
                // The address and the brand string are only logged here; neither is stored or
                // sent.
                Log.e("Device IP: ",Utils.getIPAddress(true));
                String brand=Build.BRAND+" "+Build.MANUFACTURER+" "+Build.MODEL;
                Log.e("Brand Information: ", brand);
                startActivity(new Intent(SplashScreen_bk.this, HomeScreen.class));
                SplashScreen_bk.this.finish();
            } else if (status.equals("registered") && logged != null && logged.equals("no")) {

                startActivity(new Intent(SplashScreen_bk.this, Login.class));
                SplashScreen_bk.this.finish();
            } else {
                startActivity(new Intent(SplashScreen_bk.this, Register.class));
            }

        }
    }
}
