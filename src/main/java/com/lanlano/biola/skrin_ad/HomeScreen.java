/*
 * Runs the app's home screen. It shows the user's current balance, total earnings and total
 * payout, lets the user start or stop UpdateService with a switch, and sends drawer items to other
 * screens. onCreate reads intent extras and the APP_PREF store, starts UpdateService and
 * FetchLocationService on the login, registration and splash paths, and wires up the refresh
 * image, the switch and the drawer. The refresh image runs FetchPoint, which sends a JSON request
 * in the background, then writes the returned figures into the three TextViews and back into
 * APP_PREF, where the next onCreate reads them. The fields fetch and progress are shared by
 * FetchPoint, onSaveInstanceState and onDestroy, so a refresh continues when the screen is
 * recreated.
 */
package com.lanlano.biola.skrin_ad;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreen extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Manual start and stop switch for UpdateService. onCreate sets its first checked state from
     * checkServiceStatus before attaching its listener.
     */
    ToggleButton button;
    String[][] updateAds;
    ImageView active, inactive, power;
    TextView name, app_state, tv_current_balance, tv_total_payout, tv_total_earnings;

    Context context;
    /**
     * Mirrors whether UpdateService is meant to run. onCreate and the switch set it, and
     * showExitDialog reads it to pick its caption.
     */
    Boolean app_active = false;
    /**
     * The regID value from APP_PREF, loaded in onCreate and sent by FetchPoint as the user id. It
     * is null if that key was never stored.
     */
    String id;
    /**
     * Refresh dialog created in FetchPoint.onPreExecute and dismissed in onPostExecute or in
     * onDestroy, whichever runs. It stays null until the first refresh.
     */
    ProgressDialog progress;
    /**
     * The latest FetchPoint, started by the refresh image or after recreation. onSaveInstanceState
     * checks whether it is still running, and onDestroy cancels it.
     */
    AsyncTask<String, String, String> fetch;
    Variables var = new Variables();
    /**
     * Read from Variables once, when the activity object is built. KEY goes into the request path
     * and the other two values go into the request body.
     */
    String KEY = var.getKey();
    String PRODUCT_KEY = var.getProductKey();
    int PRODUCT_ID = var.getProductID();
    String ip = null;

    // Shared Preference Identifier
    static final String APP_PREF = "SkrinAd_pref";
    ImageView refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homescreen_combine);
        // finish() only schedules the close, so the rest of onCreate still runs for this instance.
        // The logout dialog starts the screen with this extra so that it ends at once.
        if (getIntent().getBooleanExtra("Exit me", false)) {
            finish();
        }
        // A start from the boot receiver marks the user as logged in in two stores:
        // loggedInStartUp in the default preferences and loggedIn in APP_PREF.
        boolean fromBootReceiver = getIntent().getBooleanExtra("fromBootReceiver", false);
        if (fromBootReceiver) {
            SharedPreferences.Editor editing = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editing.putString("loggedInStartUp", "yes");
            editing.apply();
            SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("loggedIn", "yes");
            edit.apply();
        }

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        boolean fromReg = getIntent().getBooleanExtra("fromReg", false);
        boolean fromLogin = getIntent().getBooleanExtra("fromLogin", false);
        boolean fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        Log.e("Value", "" + fromLogin);
        // The login path asks for coarse location, while the registration and splash paths ask for
        // fine location. All three use request code 1. FetchLocationService is started here only
        // when the permission is already held, else once it is granted.
        if (fromLogin) {
            Log.e("Calling me", "I got here");
            // Each start path also starts UpdateService, whatever the switch shows. Calling
            // startService on a service that is already running delivers another start command,
            // not a second instance.
            startService(new Intent(getApplicationContext(), UpdateService.class));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // This request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1
                );
                Toast.makeText(getApplicationContext(), "Not allowing this permission might affect some of the SKRINAD functions", Toast.LENGTH_LONG).show();
            } else {
                startService(new Intent(getApplicationContext(), FetchLocationService.class));
            }
        }
        if (fromReg) {
            startService(new Intent(getApplicationContext(), UpdateService.class));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // This request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1
                );

                Toast.makeText(getApplicationContext(), "Not allowing this permission might affect some of the SKRINAD functions", Toast.LENGTH_LONG).show();
            } else {
                startService(new Intent(getApplicationContext(), FetchLocationService.class));
            }
        }

        if (fromSplash) {
            startService(new Intent(getApplicationContext(), UpdateService.class));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // This request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1
                );

                Toast.makeText(getApplicationContext(), "Not allowing this permission might affect some of the SKRINAD functions", Toast.LENGTH_LONG).show();
            } else {
                startService(new Intent(getApplicationContext(), FetchLocationService.class));
            }
        }

        button = (ToggleButton) findViewById(R.id.toggleButton);
        active = (ImageView) findViewById(R.id.img_active);
        inactive = (ImageView) findViewById(R.id.img_inactive);
        name = (TextView) findViewById(R.id.name);
        refresh = (ImageView) findViewById(R.id.refreshButton);
        tv_current_balance = (TextView) findViewById(R.id.tvCurrentBalance);
        tv_total_payout = (TextView) findViewById(R.id.tvTotalRewardPayout);
        tv_total_earnings = (TextView) findViewById(R.id.tvTotalEarning);
        app_state = (TextView) findViewById(R.id.app_state);

        // Profile values come from APP_PREF. The three figures default to 0.00 when no refresh or
        // login has stored them yet.
        final SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
        final String lastName = pref.getString("regLastName", null);
        final String otherNames = pref.getString("regOtherNames", null);
        final String reg_email = pref.getString("regEmail", null);
        String ref_code = pref.getString("ref_code", null);
        String current_balance = pref.getString("current_balance", "0.00");
        String total_earnings = pref.getString("total_earnings", "0.00");
        String total_payout = pref.getString("total_payout", "0.00");
        id = pref.getString("regID", null);

        // A first-time user's figures arrive as intent extras instead of from APP_PREF. This
        // branch shows them without storing them.
        boolean new_user = getIntent().getBooleanExtra("first_timer", false);

        String naira = getResources().getString(R.string.naira);
        if (new_user) {
            String balance = getIntent().getStringExtra("current_balance");
            String earnings = getIntent().getStringExtra("total_earnings");
            String payout = getIntent().getStringExtra("total_payout");
            // A whole amount gets two decimals appended, so 150 becomes 150.00. A value such as
            // 150.5 already has a dot and is shown unchanged, not padded to 150.50.
            if (!balance.contains(".")) {
                Log.e("Balance contain", "for sure");
                balance = balance + ".00";
            }
            if (!earnings.contains(".")) {
                earnings = earnings + ".00";
            }
            if (!payout.contains(".")) {
                payout = payout + ".00";
            }

            tv_current_balance.setText(naira + " " + balance);
            tv_total_payout.setText(naira + " " + payout);
            tv_total_earnings.setText(naira + " " + earnings);
        } else {
            // The stored figures follow the same rule. When nothing is stored, the default 0.00
            // already holds a dot and is left alone.
            if (!current_balance.contains(".")) {
                Log.e("Balance contain", "for sure");
                current_balance = current_balance + ".00";
            }
            if (!total_earnings.contains(".")) {
                total_earnings = total_earnings + ".00";
            }
            if (!total_payout.contains(".")) {
                total_payout = total_payout + ".00";
            }

            tv_current_balance.setText(naira + " " + current_balance);
            tv_total_payout.setText(naira + " " + total_payout);
            tv_total_earnings.setText(naira + " " + total_earnings);
        }


        // Populating User Name
        if (otherNames != null) {
            // Splitting the other names
            String[] names = otherNames.split(" ");
            // Only the first space-separated word of otherNames is shown, upper-cased: "first
            // second" gives WELCOME FIRST.
            name.setText("WELCOME " + names[0].toUpperCase());
        }

        // Picking the right App State
        if (checkServiceStatus(UpdateService.class)) {
            app_active = true;
            // This setChecked runs before the listener below is attached, so restoring the switch
            // here does not start or stop the service a second time.
            button.setChecked(true);
            app_state.setText("Active");
            app_state.setTextColor(getResources().getColor(R.color.app_active));
        } else {
            app_active = false;
            button.setChecked(false);
            app_state.setText("Inactive");
            app_state.setTextColor(getResources().getColor(R.color.app_inactive));
        }

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh starts only when there is a connection. Without one the user gets a
                // toast, and fetch keeps its previous task.
                InternetDetector internetDetector = new InternetDetector(getApplicationContext());
                boolean isInternetPresent = internetDetector.isConnectedToInternet();
                if (isInternetPresent) {
                    fetch = new FetchPoint().execute();
                } else {
                    Toast.makeText(getApplicationContext(), "Action requires internet!\n Please check and try again", Toast.LENGTH_LONG).show();
                }
            }
        });
        // A refresh cut off when the screen was recreated (a rotation) runs again on this one
        if (savedInstanceState != null && savedInstanceState.getBoolean("refreshing")) {
            fetch = new FetchPoint().execute();
        }


        // Toggle for manually starting and stopping of the App
        button.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Turning the switch on starts UpdateService and records appState as running in
                // the default preferences. commit writes the value before the method returns.
                if (isChecked) {
                    startService(new Intent(getApplicationContext(), UpdateService.class));
                    app_active = true;
                    app_state.setText("Active");
                    app_state.setTextColor(getResources().getColor(R.color.app_active));

                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    edit.putString("appState", "running");
                    edit.commit();

                } else {
                    // Turning the switch off stops the service and records stopped in the default
                    // preferences. The logout dialog writes appState to APP_PREF instead, so the
                    // two keys live in different stores.
                    app_active = false;
                    app_state.setText("Inactive");
                    app_state.setTextColor(getResources().getColor(R.color.app_inactive));
                    stopService(new Intent(getApplicationContext(), UpdateService.class));

                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    edit.putString("appState", "stopped");
                    edit.commit();
                }
            }
        });

        // Navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's menu icon. syncState sets the icon to match
        // whether the drawer is open or closed right now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View head = navigationView.getHeaderView(0);
        // These local views shadow the name field. They belong to the drawer header, not to the
        // main layout.
        TextView name = (TextView) head.findViewById(R.id.profileName);
        TextView email = (TextView) head.findViewById(R.id.profileEmail);
        TextView refCode = (TextView) head.findViewById(R.id.profileRefCode);


        // Each name gets only its first letter upper-cased: lastName "doe" and otherNames "first
        // second" give "Doe First second". The substring calls need each name to be non-empty.
        if (lastName != null && otherNames != null && reg_email != null) {
            name.setText(lastName.substring(0, 1).toUpperCase() + lastName.substring(1) + " " + otherNames.substring(0, 1).toUpperCase() + otherNames.substring(1));
            email.setText(reg_email);
        }
        // The referral line keeps its layout visibility unless a referral code is stored.
        if (ref_code != null) {
            refCode.setVisibility(View.VISIBLE);
            refCode.setText("Referral Code - " + ref_code);
        }
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the drawer header opens the same UpdateAccount screen as the profile
                // item.
                startActivity(new Intent(getApplicationContext(), UpdateAccount.class));
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // All three requests in onCreate use code 1 and ask for one permission each, so only
        // grantResults[0] is checked. A denial, or an empty result from an interrupted request,
        // starts nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(getApplicationContext(), FetchLocationService.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is true only while fetch has the status RUNNING, meaning it was executed and
        // has not yet finished. onCreate reads it to start a new FetchPoint.
        outState.putBoolean("refreshing", fetch != null && fetch.getStatus() == AsyncTask.Status.RUNNING);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The refresh and its dialog belong to this window; a recreated screen runs it again
        if (fetch != null) {
            // With cancel(false), doInBackground runs to its end, but AsyncTask then calls
            // onCancelled instead of onPostExecute. So the old task never updates this destroyed
            // screen's views.
            fetch.cancel(false);
        }
        if (progress != null) {
            // The dialog is dismissed here because a cancelled task never reaches the dismiss in
            // onPostExecute.
            progress.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back only closes an open drawer. When the drawer is closed, super is not called, so the
        // press has no effect on this screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed and nothing else happens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_reward) {
            // Reward and RewardHistory open only when there is a connection. The other items open
            // without this check.
            InternetDetector internetDetector = new InternetDetector(HomeScreen.this);
            boolean isInternetPresent = internetDetector.isConnectedToInternet();
            if (isInternetPresent) {
                startActivity(new Intent(getApplicationContext(), Reward.class));
            } else {
                Toast.makeText(getApplicationContext(), "Active internet connection is required!\nPlease check and try again", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_reward_history) {
            InternetDetector internetDetector = new InternetDetector(HomeScreen.this);
            boolean isInternetPresent = internetDetector.isConnectedToInternet();
            if (isInternetPresent) {
                startActivity(new Intent(getApplicationContext(), RewardHistory.class));
            } else {
                Toast.makeText(getApplicationContext(), "Active internet connection is required!\nPlease check and try again", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_referral_history) {
            startActivity(new Intent(getApplicationContext(), ReferralHistory.class));
        } else if (id == R.id.nav_bank) {
            SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
            // isBankUpdated defaults to false, so a user with no stored flag needs a connection to
            // open UpdateBankDetails.
            boolean isBankUpdated = pref.getBoolean("isBankUpdated", false);
            // Internet is only checked when the bank details are not yet updated
            if (isBankUpdated || new InternetDetector(HomeScreen.this).isConnectedToInternet()) {
                startActivity(new Intent(getApplicationContext(), UpdateBankDetails.class));
            } else {
                Toast.makeText(getApplicationContext(), "Active internet connection is required!\nPlease check and try again", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(getApplicationContext(), UpdateAccount.class));
        } else if (id == R.id.nav_payment_history) {
            startActivity(new Intent(getApplicationContext(), PayoutHistory.class));
        } else if (id == R.id.nav_password_update) {
            startActivity(new Intent(getApplicationContext(), PasswordUpdate.class));
        }
        else if (id == R.id.nav_log_out){
            // Both dialogs are shown only while the activity is not finishing, so no dialog is
            // attached to a window that is going away.
            if (!isFinishing()){
                showLogOutDialog();
            }
        }
        else if (id == R.id.nav_exit) {
            if (!isFinishing()){
                showExitDialog();
            }
        }

        // The drawer closes after every item. Returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    protected void showLogOutDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(HomeScreen.this);

        ab
                .setTitle("Exit")
                .setMessage("Are you sure you want to log out?")
                .setPositiveButton("Yes", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int num) {
                        // Mark as logged out and the app state as stopped
                        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                        // loggedIn and appState are written to APP_PREF here, while
                        // loggedInStartUp goes to the default preferences. Code that reads these
                        // keys has to use the matching store.
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("loggedIn", "no");
                        edit.putString("appState", "stopped");
                        edit.commit();


                        // Set Startup Login to no
                        SharedPreferences.Editor editing = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editing.putString("loggedInStartUp", "no");
                        editing.commit();

                        // Stopping the Service..
                        stopService(new Intent(getApplicationContext(), UpdateService.class));

                        // Exiting the App
                        Intent intent = new Intent(getApplicationContext(), HomeScreen.class);
                        // CLEAR_TOP removes any activities above an existing HomeScreen in the
                        // task. The HomeScreen that starts sees Exit me in onCreate and finishes.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Exit me", true);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("No", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        ab.create().show();
    }

    protected void showExitDialog() {
        String caption;
        // The exit below does not touch UpdateService, so the caption follows app_active. The
        // service only ends if the switch is already off.
        if (app_active)
            caption = "S K R I N A D will continue to run in the background";
        else
            caption = "S K R I N A D will stop as well";

        AlertDialog.Builder ab = new AlertDialog.Builder(HomeScreen.this);

        ab
                .setTitle("Exit")
                .setMessage("Are you sure you want to Exit the App?\n\n" + caption)
                .setPositiveButton("Yes", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int num) {
                        // moveTaskToBack(true) sends the whole task to the background, and
                        // finish() ends this screen. No service is stopped here.
                        moveTaskToBack(true);
                        finish();
                    }
                })
                .setNegativeButton("No", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        ab.create().show();
    }

    /**
     * FetchPoint shows this dialog when the server answers ERROR with code 131. Update Now opens
     * this package's store page and closes the screen.
     */
    protected void showUpdateDialog() {

        AlertDialog.Builder ab = new AlertDialog.Builder(HomeScreen.this);

        ab
                .setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue")
                .setPositiveButton("Update Now", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int num) {
                        // Launching playstore
                        try {
                            // The market scheme needs a store app. Without one, the
                            // ActivityNotFoundException branch opens the same page as a web
                            // address.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")));
                        } catch (ActivityNotFoundException a) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")));
                        }
                        // finish runs after either attempt, so the screen closes while the user is
                        // in the store or browser.
                        finish();
                    }
                })
                .setNegativeButton("No", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing No only warns the user. The screen stays open and usable.
                        dialog.cancel();
                        Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
                    }
                });
        ab.create().show();
    }

    /**
     * Compares the given class name with the class of each running service. Passing
     * Integer.MAX_VALUE keeps the list from being cut short. On recent Android versions
     * getRunningServices reports only this app's own services, and that is all this check needs.
     */
    private boolean checkServiceStatus(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Refreshes the three figures from the server. It is started by the refresh image, or by
     * onCreate after recreation, and leaves its result in the outer TextViews and in APP_PREF.
     */
    public class FetchPoint extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When the activity is finishing, the dialog is skipped and progress keeps its old
            // value. The dialog cannot be cancelled, so the user waits for the result.
            if (!isFinishing()){
                progress = new ProgressDialog(HomeScreen.this);
                progress.setTitle("Refreshing");
                progress.setMessage("Your account data is being refreshed" + "\nPlease wait..");
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... arg) {
            // The body is built as product_key, product_id, product_ver 20 and a nested user
            // object holding id. A JSONException is only printed, and the call still goes out with
            // the fields added so far.
            String URL = "https://api.service.example/api/" + KEY + "/json/users/getbalance";
            JSONObject parent, user;
            parent = new JSONObject();
            user = new JSONObject();
            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);

                user.put("id", id);

                parent.put("user", user);
            } catch (JSONException ie) {
                ie.printStackTrace();
            }
            // performURLCall receives the body as a string together with the method GET. The
            // string it returns is passed unchanged to onPostExecute.
            return new Utils().performURLCall(URL, String.valueOf(parent), "GET");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!isFinishing()){
                // The dialog from onPreExecute is closed before the result is handled.
                progress.dismiss();
            }

            // Error handling and checking
            if (result.equals("ce")) {
                Toast.makeText(getApplicationContext(), "Connection Error has occured", Toast.LENGTH_LONG).show();
            } else if (result.equals("uhe") || result.equals("ioe")) {
                Toast.makeText(getApplicationContext(), "Internal Error has occured\nPlease try again later", Toast.LENGTH_LONG).show();
            } else {
                Log.e("Balance Report: ", result);
                try {
                    JSONObject json = new JSONObject(result);
                    // Header section
                    JSONObject header = json.getJSONObject("header");
                    String status = header.getString("status");
                    String code = header.getString("code");

                    // Only status DONE with code 200 updates the screen, and ERROR with 131 asks
                    // for an app update. Any other pair is ignored with no message to the user.
                    if (status.equals("DONE") && code.equals("200")) {
                        // Body Section
                        JSONObject body = json.getJSONObject("body");
                        // The balance is read under the key curent_balance. getString throws if
                        // any of the three keys is missing, which ends in the catch below with
                        // nothing changed on screen.
                        String balance = body.getString("curent_balance");
                        String earnings = body.getString("total_earnings");
                        String payout = body.getString("total_payout");


                        if (!balance.contains(".")) {
                            balance = balance + ".00";
                        }
                        if (!earnings.contains(".")) {
                            earnings = earnings + ".00";
                        }
                        if (!payout.contains(".")) {
                            payout = payout + ".00";
                        }

                        String naira = getResources().getString(R.string.naira);
                        tv_current_balance.setText(naira + " " + balance);
                        tv_total_earnings.setText(naira + " " + earnings);
                        tv_total_payout.setText(naira + " " + payout);

                        // Updating the Shared Preference
                        SharedPreferences pref = getSharedPreferences(APP_PREF, 0);
                        // Saving the padded figures lets the next onCreate show them through its
                        // APP_PREF branch. apply writes the values in the background.
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("current_balance", balance);
                        edit.putString("total_earnings", earnings);
                        edit.putString("total_payout", payout);
                        edit.apply();


                    } else if (status.equals("ERROR") && code.equals("131")) {
                        // Redirect user to Update App
                        if (!isFinishing()){
                            showUpdateDialog();
                        }
                    }
                } catch (JSONException je) {
                    // Malformed JSON or a missing key is only printed, and the screen keeps its
                    // previous figures.
                    je.printStackTrace();
                }
            }
        }
    }
}
