/*
 * Shows a sign-up form, checks its fields as the user types and again on submit, and sends a
 * registration request to the remote service. At start FetchInterest loads the advert category
 * list, and only when it succeeds are the category picker and the register button enabled; the
 * ticked categories are then joined into values. A non-empty referrer code is checked by
 * ConfirmReferrerCode when its field loses focus, which sets referral_code_valid, and any edit to
 * that field clears the flag again. submitForm runs the validators in a fixed order and then
 * starts RegUser, whose success path stores the profile in preferences and leads to the Login
 * screen.
 */
package com.lanlano.biola.skrin_ad;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

public class Register extends AppCompatActivity {
    /**
     * Looked up in FetchInterest.onPreExecute, shown while the categories load and hidden again
     * when the result arrives.
     */
    GifTextView loading;
    EditText password,firstName,lastName,email,phone,referrer;
    /**
     * Category picker that stays disabled until FetchInterest fills it; its selection callback
     * rebuilds values.
     */
    MultiSpinner preference;
    Spinner ageGroup,sex;
    /**
     * age and gender hold the last text the spinner listeners reported and are sent as is. values
     * is the comma-joined list of chosen categories and stays empty until the user picks some.
     */
    String age,gender,values="";
    /**
     * True only after ConfirmReferrerCode gets a positive answer for the current referrer text.
     * Every edit of that field resets it to false, and validateReferrer blocks submission while it
     * is false and the field is non-empty.
     */
    boolean referral_code_valid=false;
    /**
     * Maps each category title to a selected flag, all false at load. Because it is a TreeMap,
     * keys stay sorted and duplicate titles collapse into one entry.
     */
    TreeMap<String, Boolean> items = new TreeMap<>();
    /**
     * Category titles whose indexes must line up with the positions in the selection array the
     * picker reports; after loading it is replaced by the sorted key set of items.
     */
    List<String> list= new ArrayList<>();
    Variables var = new Variables();
    /**
     * Read once when the activity object is built. KEY goes into each request path, and the
     * product key and ID go into each request body.
     */
    String KEY = var.getKey();
    String PRODUCT_KEY = var.getProductKey();
    int PRODUCT_ID = var.getProductID();
    CoordinatorLayout cl;
    StringBuilder sb;

    /**
     * Name of the private preferences file that holds the messaging token read in onCreate and the
     * profile written after a successful registration.
     */
    static final String APP_PREF = "SkrinAd_pref";

    String txtLastName,txtFirstName,txtEmail,txtPassword,txtPhone,txtReferrer,pref, cloud_token;
    TextInputLayout password_l,firstName_l,lastName_l,email_l,phone_l,referrer_l;
    Button register;
    TextView tvLogin;
    Context context;
    /**
     * Created in RegUser.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog progress;

    View progressOverlay;
    /**
     * Touch-down position kept by onTouchEvent so later moves can be measured against it.
     */
    float startX, startY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Hide the soft keyboard at start
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Null when no token has been stored. RegUser then puts null under token, which org.json
        // treats as removing the key, so the request is sent without it.
        cloud_token = getSharedPreferences(APP_PREF,Context.MODE_PRIVATE).getString("cloud_msg_token",null);

        // The category list is requested only when a connection is found here, and nothing else
        // starts it, so the register button stays disabled for this activity instance otherwise.
        // The task can start before the views below are looked up because its onPostExecute runs
        // on the main thread only after onCreate returns.
        InternetDetector cd = new InternetDetector(getApplicationContext());
        if (cd.isConnectedToInternet()) {
            new FetchInterest().execute();
        }
        password = (EditText) findViewById(R.id.txtSignupPassword);
        firstName = (EditText) findViewById(R.id.txtSignupFirstName);
        lastName = (EditText) findViewById(R.id.txtSignupLastName);
        email = (EditText) findViewById(R.id.txtSignupEmail);
        referrer = (EditText) findViewById(R.id.txtSignupReferrer);
        phone= (EditText) findViewById(R.id.txtSignupPhone);
        register= (Button) findViewById(R.id.btnRegister);
        tvLogin= (TextView) findViewById(R.id.lblLogin);

        txtLastName=lastName.getText().toString();
        txtFirstName=firstName.getText().toString();
        txtEmail=email.getText().toString();
        txtPassword=password.getText().toString();
        txtPhone=phone.getText().toString();
        txtReferrer=referrer.getText().toString();
        cl= (CoordinatorLayout) findViewById(R.id.cLayout);
        password_l= (TextInputLayout) findViewById(R.id.signup_input_password);
        firstName_l= (TextInputLayout) findViewById(R.id.signup_input_firstName);
        lastName_l= (TextInputLayout) findViewById(R.id.signup_input_lastName);
        email_l= (TextInputLayout) findViewById(R.id.signup_input_email);
        phone_l= (TextInputLayout) findViewById(R.id.signup_input_phone);
        referrer_l= (TextInputLayout) findViewById(R.id.signup_input_referrer);
        ageGroup = (Spinner) findViewById(R.id.ageGroup);
        preference = (MultiSpinner) findViewById(R.id.sectorCategory);
        sex = (Spinner) findViewById(R.id.gender);
        // Disabled until the categories have been loaded
        register.setEnabled(false);
        preference.setEnabled(false);

        // validateGender and validateAge compare the selected entry with fixed placeholder
        // strings, so renaming those entries in these arrays would let the placeholder pass.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.sex, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sex.setAdapter(adapter);

        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
                this, R.array.age_group, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageGroup.setAdapter(adapter2);

        ageGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Stores the displayed text, not the position; this text is what RegUser sends as
                // ageRange and what is saved as regAgeGroup.
                age = parent.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The displayed text is sent unchanged as gender and saved as regGender after
                // success.
                gender = parent.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Each watcher re-runs its own field's validator on every edit, so error messages appear
        // and clear while the user types.
        password.addTextChangedListener(new MyTextWatcher(password));
        firstName.addTextChangedListener(new MyTextWatcher(firstName));
        lastName.addTextChangedListener(new MyTextWatcher(lastName));
        email.addTextChangedListener(new MyTextWatcher(email));
        phone.addTextChangedListener(new MyTextWatcher(phone));
        referrer.addTextChangedListener(new MyTextWatcher(referrer));

        // All checks happen in submitForm; the button can only be clicked once the categories have
        // loaded.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();

            }
        });

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login replaces this screen, and finish removes it from the back stack.
                startActivity(new Intent(getApplicationContext(), Login.class));
                finish();
            }
        });

        // The referrer code is verified remotely only when the field loses focus and only when it
        // is non-empty. The answer arrives later, so validateReferrer reads whatever the flag
        // holds at that moment.
        referrer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // Verify the referrer code once the field loses focus
                    if (referrer.getText().toString().length()!=0){
                        new ConfirmReferrerCode().execute(referrer.getText().toString());
                        //Remove error if empty
                        if (referrer.getText().toString().trim().equals("")){
                            Log.e("Hereeee","got here");
                            referrer_l.setErrorEnabled(false);
                        }
                    }
                }
                // When the field gains focus while empty, its error is cleared, since an empty
                // referrer is allowed.
                if(hasFocus){
                    if (referrer.getText().toString().trim().equals("")) {
                        Log.e("Hereeee","got here");
                        referrer_l.setErrorEnabled(false);
                    }
                }
            }
        });
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives only the touches that no view inside the activity handled. Every event is consumed
     * except a move that is mostly vertical, which returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        final int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                startX = ev.getX();
                startY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                float stopX = ev.getX();
                float stopY = ev.getY();

                // calculate distance moved
                float dX = Math.abs(stopX - startX);
                float dY = Math.abs(stopY - startY);
                // Example: down at (0,0) and move to (100,250) gives dX 100 and dY 250; 250 > 200,
                // so false. A move to (100,150) gives 150, which is not above 200, so the event is
                // consumed. The extra 100 pixels keep slightly diagonal drags consumed.
                if (dY>dX+100) {
                    // Mostly vertical movement, so the event is not consumed here
                    return false;
                }
            }
        };
        return true;
    }
    
    /**
     * Like the other field validators, it returns true only when the check passes. On failure it
     * puts the error on the surrounding TextInputLayout and requests focus; on success it disables
     * the error. The address is trimmed before the empty and pattern checks.
     */
    private boolean validateEmail() {
        boolean checker=false;
        String email_add = email.getText().toString().trim();
        if (email_add.isEmpty() || !isValidEmail(email_add)) {
            email_l.setError(getString(R.string.err_msg_email));
            requestFocus(email);
        } else {
            email_l.setErrorEnabled(false);
            checker=true;
        }
        return checker;
    }

    /**
     * Any non-empty password passes; no length or content rule is applied.
     */
    private boolean validatePassword() {
        boolean checker=false;
        if (password.getText().toString().isEmpty()) {
            password_l.setError(getString(R.string.err_msg_password));
            requestFocus(password);
        } else {
            password_l.setErrorEnabled(false);
            checker=true;
        }

        return checker;
    }

    /**
     * Only emptiness is checked, so a name made only of spaces passes.
     */
    private boolean validateFirstName() {
        boolean checker=false;
        if (firstName.getText().toString().isEmpty()) {
            firstName_l.setError(getString(R.string.err_msg_firstName));
            requestFocus(firstName);
        } else {
            firstName_l.setErrorEnabled(false);
            checker=true;
        }

        return checker;
    }

    private boolean validateLastName() {
        boolean checker=false;
        if (lastName.getText().toString().isEmpty()) {
            lastName_l.setError(getString(R.string.err_msg_lastName));
            requestFocus(lastName);
        } else {
            lastName_l.setErrorEnabled(false);
            checker=true;
        }

        return checker;
    }

    /**
     * The phone is optional: empty input passes, otherwise only the ASCII digits 0 to 9 are
     * allowed. Example: "08031234567" passes, while "+2348031234567" and "0803 123" fail.
     */
    private boolean validatePhone() {
        boolean checker=false;
        if (!phone.getText().toString().isEmpty() && !phone.getText().toString().matches("[0-9]+")) {
            phone_l.setError(getString(R.string.err_msg_phone));
            requestFocus(phone);
        } else {
            phone_l.setErrorEnabled(false);
            checker=true;
        }

        return checker;
    }

    /**
     * An empty referrer always passes. A non-empty one passes only while referral_code_valid is
     * true, so a code that has not been verified since its last edit blocks submission.
     */
    private boolean validateReferrer() {
        boolean checker=false;
        if (!referrer.getText().toString().isEmpty()) {
            if(!referral_code_valid){
                referrer_l.setError(getString(R.string.err_msg_referrer));
                requestFocus(referrer);
            }
            else {
                referrer_l.setErrorEnabled(false);
                checker=true;
            }
        } else {
            referrer_l.setErrorEnabled(false);
            checker=true;
        }
        return checker;
    }

    /**
     * Passes when the picker's selected text is empty or is anything other than the placeholder.
     * It fails only on the exact placeholder text, after a toast and a focus request.
     */
    private boolean validateCategory() {
        boolean checker=true;
        if (!preference.getSelectedItem().toString().isEmpty()) {
            if(preference.getSelectedItem().toString().equals("- Select your advert category -")) {
                Toast.makeText(getApplicationContext(), "Please choose your advert preference(s)", Toast.LENGTH_LONG).show();
                requestFocus(preference);
                checker = false;
            }

        } else {
            checker=true;
        }

        return checker;
    }

    /**
     * Rejects the placeholder entry by exact text comparison; any other age group passes.
     */
    private boolean validateAge() {
        if(ageGroup.getSelectedItem().toString().equals("- Select your age group -")){
            Toast.makeText(getApplicationContext(),"Please select the age group that you belong",Toast.LENGTH_LONG).show();
            requestFocus(ageGroup);
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Same exact-text rule as validateAge, applied to the gender placeholder.
     */
    private boolean validateGender() {
        if(sex.getSelectedItem().toString().equals("- Select your gender -")){
            Toast.makeText(getApplicationContext(),"Please select your gender",Toast.LENGTH_LONG).show();
            requestFocus(sex);
            return false;
        }
        else {
            return true;
        }

    }

    /**
     * Returns false for null or empty input before running the platform EMAIL_ADDRESS pattern,
     * which has to match the whole string.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows the keyboard only when the view actually took focus. The soft input mode set here
     * stays on the window for later focus changes.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Keeps the field it watches so afterTextChanged can pick that field's validator by view id.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        /**
         * Runs after every change, including when the text is cleared.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {

                case R.id.txtSignupFirstName:
                    validateFirstName();
                    break;
                case R.id.txtSignupLastName:
                    validateLastName();
                    break;
                case R.id.txtSignupEmail:
                    validateEmail();
                    break;
                case R.id.txtSignupPassword:
                    validatePassword();
                    break;
                case R.id.txtSignupPhone:
                    validatePhone();
                    break;
                case R.id.txtSignupReferrer:
                    // Any edit cancels an earlier confirmation; the code is verified again only
                    // when the field next loses focus.
                    referral_code_valid=false;
                    validateReferrer();
                    break;
            }
        }
    }

    /**
     * Validators run one at a time and stop at the first failure, so only that field shows its
     * message and takes focus; the referrer is checked first. The arguments passed to RegUser are
     * positional and must stay in the order doInBackground reads them as arg[0] to arg[8].
     */
    private void submitForm() {
        if (!validateReferrer()) {
            return;
        }

        if (!validateLastName()) {
            return;
        }

        if (!validateFirstName()) {
            return;
        }

        if (!validateEmail()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        if(!validatePhone()){
            return;
        }

        if(!validateCategory()){
            return;
        }

        if(!validateAge()){
            return;
        }

        if(!validateGender()){
            return;
        }

        // Connectivity is checked again at submit time; without it nothing is sent and only a
        // toast is shown.
        InternetDetector cd = new InternetDetector(this);
        if (cd.isConnectedToInternet()) {
            new RegUser().execute(lastName.getText().toString(),firstName.getText().toString(),email.getText().toString(),password.getText().toString(),
                    phone.getText().toString(),values,age,gender,referrer.getText().toString());
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Loads the category titles and, on success, fills the picker and enables registration. Every
     * failure path leaves both disabled.
     */
    public class FetchInterest extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            loading = (GifTextView) findViewById(R.id.loading);
            loading.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... arg) {

            // KEY is part of the path; the body carries the product fields that all three requests
            // share.
            String URL = "https://adservice.example/api/" + KEY + "/json/list/category";

            JSONObject parent = new JSONObject();

            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);

                Log.e("JSON", "" + parent);
            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            // The returned string goes unchanged to onPostExecute on the main thread, which tests
            // it for the short result codes before parsing it as JSON.
            return new Utils().performURLCall(URL, String.valueOf(parent), "POST");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loading.setVisibility(View.GONE);
            // Any other text is parsed as JSON. A parse failure or a missing header, status or
            // code lands in the catch and shows the internal error toast.
            if (result.equals("ce")) {
                //connection error
                Toast.makeText(getApplicationContext(), "Connection Error has occurred\nPlease try again", Toast.LENGTH_LONG).show();
            }
            else if (result.equals("uhe") || result.equals("ioe")) {
                //internal error
                Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
            }
            else {
                JSONObject json, header;
                try {
                    json = new JSONObject(result);
                    header = json.getJSONObject("header");
                    String status = header.getString("status");
                    String code = header.getString("code");
                    // Both the status text and the code must match. Any header not handled below
                    // leaves the picker and the register button disabled and shows no message.
                    if (status.equals("DONE") && code.equals("200")) {
                        JSONArray data;
                        data = json.getJSONArray("data");
                        // Titles are appended to list, which starts empty; items then gets one
                        // false entry per distinct title.
                        for (int i = 0; i < data.length(); i++) {
                            Log.e("Data "+i, data.getJSONObject(i).getString("title"));
                            list.add(data.getJSONObject(i).getString("title"));
                        }
                        for (String item:list){
                            items.put(item, false);
                        }
                        // the spinner reports ticks in the map's sorted order, so names follow it too
                        list = new ArrayList<>(items.keySet());
                        preference.setEnabled(true);
                        //no items selected by default
                        preference.setItems(items, new MultiSpinner.MultiSpinnerListener() {
                            @Override
                            public void onItemsSelected(boolean[] selected) {
                                // Rebuilt from empty on every callback, so categories the user
                                // unticks drop out.
                                values="";
                                for (int i=0;i<selected.length;i++){
                                    if(selected[i]){
                                        values+=list.get(i);
                                        values+=",";
                                    }
                                }
                                // Example: list [Autos, Food, Tech] with selected [true, false,
                                // true] builds "Autos,Tech,", and the regex removes the final
                                // comma to give "Autos,Tech". With nothing selected, values stays
                                // empty.
                                values= values.replaceAll(",$", "");
                                Log.e("Values :", values);
                            }
                        });
                        // Enabled last, so registration is only possible once the categories
                        // exist.
                        register.setEnabled(true);
                    }
                    else if (status.equals("ERROR") && code.equals("131")) {
                        // Skips the dialog when the activity is finishing, since a dialog cannot
                        // be shown on a window that is going away.
                        if (isFinishing() == false) {
                            showUpdateDialog();
                        }
                    }
                }
                catch (JSONException je) {
                    Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                    je.printStackTrace();
                }
            }
        }
    }

    /**
     * Verifies the referrer code passed as arg[0] and sets referral_code_valid from the answer.
     * The error toasts leave the flag unchanged.
     */
    public class ConfirmReferrerCode extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg) {

            String URL = "https://adservice.example/api/" + KEY + "/json/users/verifyrefcode";

            JSONObject parent = new JSONObject();

            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);
                parent.put("ref_code", arg[0]);

                Log.e("JSON", "" + parent);
            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            return new Utils().performURLCall(URL, String.valueOf(parent), "POST");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.e("ReferrerCallResult",result);
            if (result.equals("ce")) {
                //connection error
                Toast.makeText(getApplicationContext(), "Network Error\nReferrer code cannot be confirmed at the moment", Toast.LENGTH_LONG).show();

            }
            else if (result.equals("uhe") || result.equals("ioe")) {
                //internal error
                Toast.makeText(getApplicationContext(), "System Error\nReferrer code cannot be confirmed at the moment", Toast.LENGTH_LONG).show();
            }
            else {
                JSONObject json, header;
                try {
                    json = new JSONObject(result);
                    header = json.getJSONObject("header");
                    String status = header.getString("status");
                    String code = header.getString("code");
                    Log.e("Status: ",status);
                    Log.e("Code: ",code);
                    // On DONE with 200, the flag follows the boolean ref_code in the body; the
                    // error shown by validateReferrer is cleared only in the valid case.
                    if (status.equals("DONE") && code.equals("200")) {
                        JSONObject body = json.getJSONObject("body");
                        boolean validity=body.getBoolean("ref_code");
                        Log.e("Validity", "" + validity);
                        if(validity){
                            referral_code_valid=true;
                            referrer_l.setErrorEnabled(false);
                            Toast.makeText(getApplicationContext(),"Confirm\nReferrer confirmed!",Toast.LENGTH_LONG).show();
                        }
                        else{
                            referral_code_valid=false;
                            Toast.makeText(getApplicationContext(),"Incorrect referrer code\nPlease remove or supply another one",Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (status.equals("ERROR") && code.equals("117")) {
                        // Code 117 under ERROR is handled the same way as a negative answer. Other
                        // headers leave the flag as it was.
                        referral_code_valid=false;
                        Toast.makeText(getApplicationContext(),"Incorrect referrer code\nPlease remove or supply another one",Toast.LENGTH_LONG).show();
                    }

                }
                catch (Exception e) {
                    // Catches any exception, not only JSON ones, so a missing body or a
                    // non-boolean ref_code also ends here with the flag unchanged.
                    Toast.makeText(getApplicationContext(), "System Error\nReferrer code cannot be confirmed at the moment", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the registration built from the nine positional arguments and, on success, saves the
     * profile locally and shows the success dialog.
     */
    private class RegUser extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            if (isFinishing() == false) {
                progress = new ProgressDialog(Register.this);
                progress.setTitle("Registration in Progress..");
                progress.setCancelable(false);
                progress.show();
            }
        }
        @Override
        protected String doInBackground(String... arg) {
            String URL = "https://adservice.example/api/" + KEY + "/json/users/register";

            JSONObject parent = new JSONObject();
            // user is nested under the user key of the top-level body, next to the product fields.
            JSONObject user = new JSONObject();
            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);

                user.put("last_name", arg[0]);
                // arg[1] is the first-name field; it is sent as other_names and later saved as
                // regOtherNames.
                user.put("other_names", arg[1]);
                user.put("email", arg[2]);
                user.put("password", arg[3]);
                user.put("phone", arg[4]);
                user.put("preference", arg[5]);
                user.put("ageRange", arg[6]);
                user.put("gender",arg[7]);
                user.put("referer_code",arg[8]);
                user.put("token",cloud_token);

                parent.put("user",user);
            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            return new Utils().performURLCall(URL, String.valueOf(parent), "POST");
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);

            // Uses the same guard as the show, so the dialog is dismissed only while the activity
            // is still running.
            if (isFinishing() == false) {
                progress.dismiss();
            }

            if (msg.equals("ce")) {
                //connection error
                Toast.makeText(getApplicationContext(), "Connection Error has occurred\nPlease try again", Toast.LENGTH_LONG).show();
            }
            else if (msg.equals("uhe") || msg.equals("ioe")) {
                //internal error
                Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
            }
            else {
                JSONObject json, header;
                try {
                    json = new JSONObject(msg);
                    header = json.getJSONObject("header");
                    String status = header.getString("status");
                    String code = header.getString("code");
                    Log.e("Status: ",status);
                    Log.e("Code: ",code);

                    // The response body must hold an id. Otherwise the JSONException path shows
                    // the internal error toast and nothing is saved.
                    if (status.equals("DONE") && code.equals("200")) {
                        JSONObject body = json.getJSONObject("body");
                        String reg_id=body.getString("id");
                        // The startup marker goes to the default preferences file, while the
                        // profile goes to APP_PREF below. Both use commit, which writes
                        // synchronously before the dialog opens.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editing= preferences.edit();
                        editing.putString("status_startup","register");
                        editing.commit();
                        SharedPreferences pref = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE); // 0 - for private mode
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("status","registered");
                        // Profile values are read from the form when the response arrives, not
                        // from the arguments that were submitted.
                        edit.putString("regOtherNames",firstName.getText().toString());
                        edit.putString("regLastName",lastName.getText().toString());
                        edit.putString("regEmail",email.getText().toString());
                        // The stored password is the output of Utils.convertToSHA1, not the typed
                        // text.
                        edit.putString("regPassword",Utils.convertToSHA1(password.getText().toString()));
                        edit.putString("regInterest",values);
                        edit.putString("regGender",gender);
                        edit.putString("regAgeGroup",age);
                        edit.putString("regID",reg_id);
                        // An empty phone is not written, so any regPhone already in the file is
                        // left in place.
                        if(!phone.getText().toString().equals("")) {
                            edit.putString("regPhone", phone.getText().toString());
                        }
                        edit.commit();

                        if (isFinishing() == false) {
                            showSuccessDialog();
                        }
                    }
                    else if (status.equals("ERROR") && code.equals("106")) {
                        // Code 106 under ERROR is shown as an existing email; the form stays
                        // filled for another try.
                        Toast.makeText(getApplicationContext(), "Email Exist, Please choose a new one", Toast.LENGTH_LONG).show();
                    }
                    else if (status.equals("ERROR") && code.equals("131")) {
                        // Same out-of-date handling as in FetchInterest.
                        if (isFinishing() == false) {
                            showUpdateDialog();
                        }
                    }
                }
                catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is Ok, which opens Login and closes this
     * screen.
     */
    protected void showSuccessDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(Register.this).create();
        alertDialog.setTitle("Success");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Sign up process was successful!\nAn activation link has been sent to your email");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getApplicationContext(), Login.class));
                        finish();
                    }
                });

        alertDialog.show();
    }

    /**
     * Offers to open the app's store page. The positive button finishes this screen either way,
     * while No keeps it open and shows a warning toast.
     */
    protected void showUpdateDialog() {
        android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(this);
        ab.setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue")
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int num) {

                        try {
                            // Tries the store app first; if no activity handles that intent, the
                            // web page opens instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")));
                        }
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
            }
        });

        ab.create().show();
    }
}
