/*
 * Login screen that checks the email and password fields, then posts them with the stored
 * messaging token to a login endpoint in a background task. The task chosen depends on whether a
 * status value is already saved. With no status, LoginFirstTimeUser runs: it also stores a hash of
 * the password and, when online, chains FetchPoint so HomeScreen opens with balance extras. With a
 * status, LoginUser saves the profile and opens HomeScreen directly. Every path writes profile and
 * bank data to the APP_PREF file and startup flags to the default preferences, and server code 131
 * opens the shared update dialog. The regID and cloud_token fields are shared by the tasks, and
 * FetchPoint relies on regID being set by the first-time login.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    /**
     * Name of the private preference file that onCreate reads and every login task writes; other
     * screens reading the same keys must use this exact name.
     */
    final static String APP_PREF = "SkrinAd_pref";
    EditText username;
    EditText password;
    TextView signup;
    TextView resetPassword;
    Button login;
    /**
     * progress belongs to whichever login task is running and progress2 to the balance fetch, so
     * the two dialogs are dismissed independently.
     */
    ProgressDialog progress, progress2;
    CoordinatorLayout cl;
    TextInputLayout username_l, password_l;
    Context context;
    /**
     * Touch-down coordinates kept from ACTION_DOWN so later ACTION_MOVE events in onTouchEvent can
     * be measured against them.
     */
    float startX;
    float startY;
    /**
     * regID and cloud_token are seeded from preferences in onCreate, and a successful login
     * overwrites regID before FetchPoint reads it; the three balance strings are filled only by
     * FetchPoint.
     */
    String newToken, cloud_token, regID, current_balance, total_earnings,
            total_payout;
    Variables variables = new Variables();
    /**
     * These values are taken from Variables once, when the activity object is built; KEY becomes a
     * path segment of every endpoint URL below.
     */
    String KEY = variables.getKey();
    String PRODUCT_KEY = variables.getProductKey();
    int PRODUCT_ID = variables.getProductID();
    String APP_VERSION = variables.getAppVersion();
    String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Snapshot of stored session data; cloud_token goes into the login request body and is
        // null if no token has been saved.
        SharedPreferences pref = getSharedPreferences(APP_PREF, MODE_PRIVATE);
        regID = pref.getString("regID", null);
        status = pref.getString("status", null);
        cloud_token = pref.getString("cloud_msg_token", null);

        cl = (CoordinatorLayout) findViewById(R.id.cLayout);
        username = (EditText) findViewById(R.id.txtUsername);
        password = (EditText) findViewById(R.id.txtPassword);
        signup = (TextView) findViewById(R.id.lblCreateAccount);
        resetPassword = (TextView) findViewById(R.id.lblResetPassword);
        login = (Button) findViewById(R.id.btnLogin);

        username_l = (TextInputLayout) findViewById(R.id.input_username);
        password_l = (TextInputLayout) findViewById(R.id.input_password);
        // The watchers revalidate on every keystroke, so error hints appear and clear while
        // typing, not only on submit.
        password.addTextChangedListener(new MyTextWatcher(password));
        username.addTextChangedListener(new MyTextWatcher(username));

        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All validation and network dispatch happen in submitForm.
                submitForm();
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Register.class);
                startActivity(intent);
                // finish removes this screen, so backing out of registration does not return here;
                // the reset-password link below keeps it on the stack.
                finish();
            }
        });

        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PasswordUpdate.class);
                startActivity(intent);
            }
        });


    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        // Touches are consumed except for a drag that is mostly vertical. Example: down at (0,0)
        // and move to (30,150) gives diffX 30 and diffY 150, and 150 > 130, so false is returned;
        // a move to (60,150) gives 150 > 160, which is false, so the event is consumed.
        switch (touchevent.getAction()) {
            // when user first touches the screen we get x and y coordinate
            case MotionEvent.ACTION_DOWN: {
                startX = touchevent.getX();
                startY = touchevent.getY();
                break;
            }
            // Only ACTION_DOWN resets the start point, so every MOVE is measured against the last
            // DOWN.
            case MotionEvent.ACTION_MOVE: {
                float currentX = touchevent.getX();
                float currentY = touchevent.getY();

                // Mostly vertical drags are not consumed
                float diffX = Math.abs(currentX - startX);
                float diffY = Math.abs(currentY - startY);
                if (diffY > 100 + diffX) {
                    return false;
                }
            }
            break;
        }
        return true;
    }

    /**
     * The checks run in order and stop at the first failure, so a bad email shows its error and
     * leaves the password unchecked. One of the two login tasks starts only when both fields are
     * valid and a network is present.
     */
    private void submitForm() {
        if (!validateEmail()) {
            return;
        }
        if (!validatePassword()) {
            return;
        }
        //Check for Internet Connectivity
        boolean isInternet = new InternetDetector(this).isConnectedToInternet();
        if (isInternet) {
            SharedPreferences pref = getSharedPreferences(APP_PREF, MODE_PRIVATE);
            // Status is read again at submit time rather than taken from onCreate, so a value
            // saved since launch selects the normal login.
            status = pref.getString("status", null);

            // A missing status routes to the first-time task. Any stored value, whatever its text,
            // routes to LoginUser.
            if (status == null) {
                pref.edit().putString("status", "registered");
                // Email and password are passed as params 0 and 1, and both tasks read them in
                // that order.
                new LoginFirstTimeUser().execute(username.getText().toString(), password.getText().toString());
            } else {
                new LoginUser().execute(username.getText().toString(), password.getText().toString());
            }
        } else {
            // An offline submit starts no task and leaves the form as typed.
            Toast.makeText(getApplicationContext(), "No internet connection",
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The text is trimmed before checking, so an address with surrounding spaces still passes. On
     * failure, focus moves to the field and the keyboard is forced open.
     */
    private boolean validateEmail() {
        boolean valid = false;
        String username_add = username.getText().toString().trim();

        if (username_add.isEmpty() || !isValidEmail(username_add)) {
            username_l.setError(getString(R.string.err_msg_email));
            requestFocus(username);
        } else {
            username_l.setErrorEnabled(false);
            valid = true;

        }

        return valid;
    }

    /**
     * Only emptiness is checked, and no trim is applied, so whitespace alone counts as a password
     * here.
     */
    private boolean validatePassword() {
        boolean valid = false;
        if (password.getText().toString().isEmpty()) {
            password_l.setError(getString(R.string.err_msg_password));
            requestFocus(password);
        } else {
            password_l.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * Uses the platform EMAIL_ADDRESS pattern, which must match the whole string; empty or null
     * input returns false.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email)
                && Patterns.EMAIL_ADDRESS.matcher(email)
                .matches();
    }

    /**
     * The keyboard is forced visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * One watcher class serves both fields and dispatches by the id of the view it was built with;
     * a view with any other id gets no validation.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.txtPassword:
                    validatePassword();
                    break;
                case R.id.txtUsername:
                    validateEmail();
                    break;
            }
        }
    }
    /**
     * Login for a user whose status is already stored. It posts the credentials, saves the
     * returned profile and bank data, sets the startup flags and opens HomeScreen without fetching
     * balances.
     */
    private class LoginUser extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is skipped when the activity is finishing, because a window cannot be
            // shown for a closing activity.
            if (!Login.this.isFinishing()) {
                progress = new ProgressDialog(Login.this);
                progress.setTitle("Processing login..");
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... arg) {

            // The endpoint URL embeds KEY as a path segment; LoginFirstTimeUser posts to the same
            // path.
            String URL = "https://" + "api.service.example/api/" + KEY
                    + "/json/users/login";
            // Body shape: product_key, product_id and product_ver at the top level, with email,
            // password and the messaging token nested under user.
            JSONObject json_parent = new JSONObject();
            JSONObject json_child = new JSONObject();
            String URL_param;
            try {
                json_parent.put("product_key", PRODUCT_KEY);
                json_parent.put("product_id", PRODUCT_ID);
                json_parent.put("product_ver", 20);
                json_child.put("email", arg[0]);
                json_child.put("password", arg[1]);
                json_child.put("token", cloud_token);
                json_parent.put("user", json_child);

            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            URL_param = String.valueOf(json_parent);
            // The returned string reaches onPostExecute on the main thread; performURLCall reports
            // some failures as short codes instead of JSON.
            return new Utils().performURLCall(URL, URL_param, "POST");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!Login.this.isFinishing()) {
                progress.dismiss();
            }

            Log.e("Login Result : ", result);
            // The codes ce, uhe and ioe are handled before parsing, so they never reach the JSON
            // parser.
            if (result.equals("ce")) {
                Toast.makeText(getApplicationContext(),
                        "Connection Error has occurred\nPlease try again",
                        Toast.LENGTH_LONG).show();
            } else if (result.equals("uhe") || result.equals("ioe")) {
                Toast.makeText(getApplicationContext(),
                        "An internal error has occurred\nPlease try again later",
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    String status, code;
                    // The reply must carry a header with status and code strings, and on success a
                    // body with id and account objects; any missing key throws JSONException and
                    // lands in the catch below.
                    JSONObject json = new JSONObject(result);

                    JSONObject header = json.getJSONObject("header");
                    status = header.getString("status");
                    code = header.getString("code");

                    // Both values must match. A DONE status with any other code falls through
                    // every branch and shows nothing.
                    if (status.equals("DONE") && code.equals("200")) {

                        // Get Response
                        JSONObject body = json.getJSONObject("body");
                        JSONObject id = body.getJSONObject("id");
                        JSONObject account = body
                                .getJSONObject("account");


                        String user_id = id.getString("id");
                        String lastName = id.getString("last_name");
                        String otherNames = id.getString("other_names");
                        String email = id.getString("email");
                        String phone = id.getString("phone");
                        id.getString("status");
                        String gender = id.getString("gender");
                        String ageRange = id.getString("ageRange");
                        String interest = id.getString("preference");
                        String ref_code = id.getString("ref_code");
                        body.getString("total_payout");
                        String account_bank = account.getString("bank");
                        String account_num = account.getString("account");

                        SharedPreferences.Editor edit;

                        // Bank data counts as absent only when both account and bank are empty. If
                        // either is filled, both are stored as given and isBankUpdated is set
                        // true.
                        if (account_num.equals("") && account_bank.equals("")) {
                            edit = getSharedPreferences(APP_PREF,
                                    MODE_PRIVATE).edit();

                            edit.putBoolean("isBankUpdated", false);
                            edit.putString("regAccountNumber", null);
                            edit.putString("regBankName", null);
                            edit.apply();
                        } else {
                            edit = getSharedPreferences(APP_PREF,
                                    MODE_PRIVATE).edit();
                            edit.putBoolean("isBankUpdated", true);
                            edit.putString("regAccountNumber", account_num);
                            edit.putString("regBankName", account_bank);
                            edit.apply();

                        }

                        // Add values to Registration Preference

                        regID = user_id;


                        // These startup flags go to the default preferences, not APP_PREF; commit
                        // writes them synchronously before HomeScreen is started.
                        SharedPreferences.Editor editing = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editing.putString("loggedInStartUp", "yes");
                        editing.commit();

                        SharedPreferences.Editor edited = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        edited.putString("status_startup", "register");
                        edited.commit();


                        // Saves profile fields plus the loggedIn and status markers; status
                        // "registered" makes later submits take the LoginUser path.
                        edit = getSharedPreferences(APP_PREF,
                                MODE_PRIVATE).edit();
                        edit.putString("regOtherNames", otherNames);
                        edit.putString("regLastName", lastName);
                        edit.putString("regEmail", email);
                        edit.putString("regGender", gender);
                        edit.putString("regAgeGroup", ageRange);
                        edit.putString("regInterest", interest);
                        edit.putString("regReferralCode", ref_code);
                        edit.putString("loggedIn", "yes");
                        edit.putString("status", "registered");
                        edit.putString("ref_code", ref_code);
                        Log.e("regID from Login", regID);
                        Log.e("RegID from System", user_id);
                        edit.putString("regID", user_id);
                        edit.apply();

                        // Phone is stored only when non-empty, so an empty reply leaves any phone
                        // saved earlier in place.
                        if (!phone.equals("")) {
                            edit.putString("regPhone", phone);
                            edit.apply();
                        }


                        Intent intent = new Intent(
                                getApplicationContext(),
                                HomeScreen.class);

                        // fromLogin tells HomeScreen it was reached through this screen.
                        intent.putExtra("fromLogin", true);
                        startActivity(intent);
                        finish();

                    } else if (status.equals("ERROR") && code.equals("107")) {
                        // Code 107 is shown as an unknown account, 108 below asks for email
                        // activation, and 131 offers the update dialog. Unlisted codes leave the
                        // form open with no message.
                        Toast.makeText(getApplicationContext(),
                                "Account not found!\n Please check and try again",
                                Toast.LENGTH_LONG).show();
                    } else if (status.equals("ERROR") && code.equals("131")) {
                        if (!Login.this.isFinishing()) {
                            showUpdateDialog();
                        }
                    } else if ((status.equals("ERROR") && code.equals("109"))) {

                    } else if (status.equals("ERROR") && code.equals("108")) {
                        Toast.makeText(
                                getApplicationContext(),
                                "Activate Account\n\nPlease click on the activation link sent to your email to activate your account",
                                Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Malformed or incomplete JSON ends here with only a toast, and the user stays
                    // on the login screen.
                    Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * First-time login sends the same request as LoginUser. On success it also stores a hash of
     * the typed password. When online it chains FetchPoint so HomeScreen opens with balances;
     * offline it opens HomeScreen directly.
     */
    private class LoginFirstTimeUser extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!Login.this.isFinishing()) {
                progress = new ProgressDialog(Login.this);
                progress.setTitle("Processing login..");
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... arg) {

            // URL and body are built exactly as in LoginUser.
            String URL = "https://" + "api.service.example/api/" + KEY
                    + "/json/users/login";
            JSONObject json_parent = new JSONObject();
            JSONObject json_child = new JSONObject();
            String URL_param;
            try {
                json_parent.put("product_key", PRODUCT_KEY);
                json_parent.put("product_id", PRODUCT_ID);
                json_parent.put("product_ver", 20);
                json_child.put("email", arg[0]);
                json_child.put("password", arg[1]);
                json_child.put("token", cloud_token);
                json_parent.put("user", json_child);

            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            URL_param = String.valueOf(json_parent);
            return new Utils().performURLCall(URL, URL_param, "POST");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!Login.this.isFinishing()) {
                progress.dismiss();
            }
            // The same short-code and header handling as LoginUser follows, with different
            // follow-up steps on success and on parse failure.
            Log.e("Result : ", result);
            if (result.equals("ce")) {
                Toast.makeText(getApplicationContext(),
                        "Connection Error has occurred\nPlease try again",
                        Toast.LENGTH_LONG).show();
            } else if (result.equals("uhe") || result.equals("ioe")) {
                Toast.makeText(getApplicationContext(),
                        "An internal error has occurred\nPlease try again later",
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    String status, code;
                    JSONObject json = new JSONObject(result);

                    JSONObject header = json.getJSONObject("header");
                    status = header.getString("status");
                    code = header.getString("code");

                    if (status.equals("DONE") && code.equals("200")) {

                        // Get Response
                        JSONObject body = json.getJSONObject("body");
                        JSONObject id = body.getJSONObject("id");
                        JSONObject account = body
                                .getJSONObject("account");


                        String user_id = id.getString("id");
                        String lastName = id.getString("last_name");
                        String otherNames = id.getString("other_names");


                        Log.e("LastName here", lastName);
                        Log.e("othernames here", otherNames);
                        String email = id.getString("email");
                        String phone = id.getString("phone");
                        id.getString("status");
                        String gender = id.getString("gender");
                        String ageRange = id.getString("ageRange");
                        String interest = id.getString("preference");
                        String ref_code = id.getString("ref_code");
                        String account_num = account.getString("account");
                        String account_bank = account.getString("bank");

                        // Same rule as in LoginUser: both values empty means no bank data is
                        // stored.
                        if (account_num.equals("") && account_bank.equals("")) {
                            SharedPreferences.Editor edit = getSharedPreferences(APP_PREF,
                                    MODE_PRIVATE).edit();
                            edit.putBoolean("isBankUpdated", false);
                            edit.putString("regAccountNumber", null);
                            edit.putString("regBankName", null);
                            edit.apply();
                        } else {
                            SharedPreferences.Editor edit = getSharedPreferences(APP_PREF,
                                    MODE_PRIVATE).edit();
                            edit.putBoolean("isBankUpdated", true);
                            edit.putString("regAccountNumber", account_num);
                            edit.putString("regBankName", account_bank);
                            edit.apply();
                        }

                        // Add values to Registration Preference

                        regID = user_id;

                        // Startup flags are written synchronously to the default preferences, as
                        // in LoginUser.
                        SharedPreferences.Editor editing = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editing.putString("loggedInStartUp", "yes");
                        editing.commit();

                        SharedPreferences.Editor edited = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        edited.putString("status_startup", "register");
                        edited.commit();


                        SharedPreferences.Editor edit = getSharedPreferences(APP_PREF,
                                MODE_PRIVATE).edit();
                        edit.putString("regOtherNames", otherNames);
                        edit.putString("regLastName", lastName);
                        edit.putString("regEmail", email);
                        edit.putString("regGender", gender);
                        edit.putString("regAgeGroup", ageRange);
                        // Stores Utils.convertToSHA1 of the current password field text; only the
                        // first-time path writes this key.
                        edit.putString("regPassword", Utils.convertToSHA1(password.getText().toString()));
                        edit.putString("regInterest", interest);
                        edit.putString("loggedIn", "yes");
                        edit.putString("status", "registered");
                        // regID is saved here and was also copied into the field above, which
                        // FetchPoint reads for its request body.
                        edit.putString("regID", user_id);
                        edit.putString("ref_code", ref_code);
                        edit.apply();

                        if (!phone.equals("")) {
                            edit.putString("regPhone", phone);
                            edit.apply();
                        }

                        //Check for Internet Connectivity
                        InternetDetector detector = new InternetDetector(Login.this);
                        // Connectivity is checked again because the reply may arrive after the
                        // network dropped. On the offline branch, HomeScreen opens with no balance
                        // extras and this screen closes.
                        boolean isInternet = detector.isConnectedToInternet();
                        if (isInternet) {
                            // FetchPoint now owns leaving this screen; this task does not call
                            // finish on this path.
                            new FetchPoint().execute();
                        } else {
                            Intent intent = new Intent(
                                    getApplicationContext(),
                                    HomeScreen.class);
                            intent.putExtra("fromLogin", true);
                            startActivity(intent);
                            finish();
                        }


                    } else if (status.equals("ERROR") && code.equals("107")) {
                        Toast.makeText(getApplicationContext(),
                                "Account not found!\n Please check and try again",
                                Toast.LENGTH_LONG).show();
                    } else if (status.equals("ERROR") && code.equals("131")) {
                        if (!Login.this.isFinishing()) {
                            showUpdateDialog();
                        }
                    } else if (status.equals("ERROR") && code.equals("108")) {
                        Toast.makeText(
                                getApplicationContext(),
                                "Activate Account\n\nPlease click on the activation link sent to your email to activate your account",
                                Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException je) {
                    Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                    // Unlike LoginUser, a parse failure here still opens HomeScreen and closes the
                    // login screen.
                    startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                    finish();

                    je.printStackTrace();
                }
            }
        }

    }


    /**
     * Balance fetch that runs only after a first-time login. It sends regID, stores current
     * balance, total earnings and total payout, and opens HomeScreen with them as extras plus
     * first_timer.
     */
    public class FetchPoint extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses progress2 so this dialog is independent of the login dialog, which is already
            // dismissed by the time this runs.
            if (!Login.this.isFinishing()) {
                progress2 = new ProgressDialog(Login.this);
                progress2.setTitle("Setting up device\nPlease wait...");
                progress2.setCancelable(false);
                progress2.show();

            }

        }

        @Override
        protected String doInBackground(String... arg) {

            String URL = "https://" + "api.service.example/api/" + KEY
                    + "/json/users/getbalance";
            JSONObject json_parent = new JSONObject();
            JSONObject json_child = new JSONObject();
            String URL_param;
            try {
                json_parent.put("product_key", PRODUCT_KEY);
                json_parent.put("product_id", PRODUCT_ID);
                json_parent.put("product_ver", 20);
                // regID must already hold the id from the login reply; org.json drops a key whose
                // value is put as null.
                json_child.put("id", regID);
                json_parent.put("user", json_child);
                Log.e("JSON here", "" + json_parent);

            } catch (JSONException ie) {
                ie.printStackTrace();
            }
            URL_param = String.valueOf(json_parent);
            // The body is built the same way as for login, but sent with the method string "GET".
            return new Utils().performURLCall(URL, URL_param, "GET");

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!Login.this.isFinishing()) {
                progress2.dismiss();
            }

            // On these codes, and on any unhandled header, this screen stays open, because the
            // first-time task did not finish it.
            if (result.equals("ce")) {
                Toast.makeText(getApplicationContext(),
                        "Connection Error has occurred\nPlease try again",
                        Toast.LENGTH_LONG).show();
            } else if (result.equals("uhe") || result.equals("ioe")) {
                Toast.makeText(getApplicationContext(),
                        "An internal error has occurred\nPlease try again later",
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    String status, code;
                    JSONObject json = new JSONObject(result);

                    JSONObject header = json.getJSONObject("header");
                    status = header.getString("status");
                    code = header.getString("code");

                    if (status.equals("DONE") && code.equals("200")) {
                        JSONObject body = json
                                .getJSONObject("body");
                        // Keys are read as the server names them. All three values are kept as
                        // strings, saved to APP_PREF and passed on as extras.
                        current_balance = body
                                .getString("curent_balance");
                        total_earnings = body
                                .getString("total_earnings");
                        total_payout = body.getString("total_payout");
                        //Add values to Registration Preference
                        SharedPreferences pref = getSharedPreferences(APP_PREF, MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("current_balance", current_balance);
                        edit.putString("total_earnings", total_earnings);
                        edit.putString("total_payout", total_payout);
                        // commit writes synchronously, so the saved balances are in place before
                        // HomeScreen starts.
                        edit.commit();

                        Intent intent = new Intent(
                                getApplicationContext(),
                                HomeScreen.class);
                        intent.putExtra("first_timer", true);
                        intent.putExtra("current_balance", current_balance);
                        intent.putExtra("total_earnings", total_earnings);
                        intent.putExtra("total_payout", total_payout);
                        intent.putExtra("fromLogin", true);
                        startActivity(intent);
                        finish();
                    } else if (status.equals("ERROR") && code.equals("131")) {
                        // Code 131 shows the update dialog; any other code leaves the user on this
                        // screen with no message.
                        if (!Login.this.isFinishing()) {
                            showUpdateDialog();
                        }

                    }

                } catch (JSONException je) {
                    Toast.makeText(getApplicationContext(),
                            "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                    je.printStackTrace();
                }
            }

        }

    }

    /**
     * Dialog shared by all three tasks for code 131. "Update Now" opens the store page for this
     * package, falling back to the web page when nothing handles the market scheme, and then
     * finishes this activity. "No" only closes the dialog and shows a warning toast, leaving the
     * login form usable.
     */
    protected void showUpdateDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(Login.this);
        ab.setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue")

                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int num) {
                        try {

                            // ActivityNotFoundException is thrown when no installed app handles
                            // the market scheme, which triggers the browser fallback below.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")));

                        } catch (ActivityNotFoundException anfe) {

                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")));
                        }

                        // finish runs after either branch, so returning from the store does not
                        // land back on this login screen.
                        finish();
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
                    }
                });
        AlertDialog alert = ab.create();
        alert.show();
    }


}
