/*
 * Shows the account details saved in shared preferences and lets the user edit and resubmit them.
 * Tapping the edit icon while online swaps the summary for a form prefilled from those values. The
 * same tap starts FetchInterest, which loads the category list into the multi-select picker and
 * ticks titles that are already stored. The update button runs the validators in order, then
 * UpdateUser posts the form as JSON. On success, the new values and a timestamp go back into the
 * preferences and the home screen opens. The edit handler must run before submitting, because it
 * binds the form views that the validators and tasks read.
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
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAccount extends AppCompatActivity {
    /**
     * Of these inputs, surname_u, otherNames_u, email_u and phone_u are bound only inside the edit
     * click handler, so they stay null until the form has been opened.
     */
    EditText surname_u, otherNames_u, email_u, phone_u, interest_u, gender_u,ageGroup_u;
    Spinner sex_sp, ageGroup;
    MultiSpinner preference;
    TextView tvFullName, tvGender, tvInterest, tvEmail, tvAgeGroup, tvPhone,tvLastUpdate;

    Button update;
    TextInputLayout firstName_l, lastName_l, email_l, phone_l, password_l;
    RelativeLayout update_layout, details_layout;
    View progressOverlay;
    CoordinatorLayout cl;
    ProgressDialog progress;
    ImageView edit, camera;
    Context context;
    /**
     * The stored values are read once in onCreate and used to prefill the form. gender and age are
     * set only by the spinner listeners, and UpdateUser sends and saves them.
     */
    String otherNames, lastName,firstName,secondName, email, gender, age,txtFirstName,txtLastName,txtEmail,txtPhone,txtPassword;
    String interest;
    String regID;
    String age_group, gender_pr, phone;
    /**
     * Holds the stored lastUpdate value. A value of 0 means nothing was stored, and the screen
     * then shows "Never".
     */
    long lastUpdate;
    /**
     * Holds the stored interests split on commas. interest_list wraps this array and serves only
     * for contains lookups when picker entries are ticked.
     */
    String[] arr_interest;
    List<String> interest_list;
    Variables var = new Variables();
    /**
     * These values are read once from Variables when the activity is constructed. The key and id
     * go into both request bodies, and KEY is placed in both request URL paths.
     */
    final String PRODUCT_KEY = var.getProductKey();
    final int PRODUCT_ID = var.getProductID();
    String APP_VERSION = var.getAppVersion();
    final String KEY = var.getKey();

    /**
     * Holds the interests that will be sent and saved. onCreate overwrites it with the stored
     * string, and later the picker callback may replace it.
     */
    String values = "";
    /**
     * Maps each category title to its ticked state. As a TreeMap it keeps titles sorted, and that
     * sorted order is the index order the picker uses.
     */
    TreeMap<String, Boolean> items = new TreeMap<String, Boolean>();
    /**
     * Holds the titles in the order the server returned them. It is later replaced by the sorted
     * keys of items so that picker indices map back to names.
     */
    List<String> list = new ArrayList<>();

    /**
     * The same preferences file is read in onCreate and written by UpdateUser after a successful
     * update.
     */
    static final String APP_PREF = "SkrinAd_pref";
    String pref, sex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_account);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        details_layout = (RelativeLayout) findViewById(R.id.relativeLayout);
        update_layout = (RelativeLayout) findViewById(R.id.update_l);
        tvFullName = (TextView) findViewById(R.id.lblFullname);
        tvEmail = (TextView) findViewById(R.id.lblEmail);
        tvInterest = (TextView) findViewById(R.id.lblInterest);
        tvPhone = (TextView) findViewById(R.id.lblPhone);
        tvAgeGroup = (TextView) findViewById(R.id.lblAgeGroup);
        tvGender = (TextView) findViewById(R.id.lblGender);
        tvLastUpdate = (TextView) findViewById(R.id.tvAccountLastUpdate);
        edit = (ImageView) findViewById(R.id.btnEdit);
        update = (Button) findViewById(R.id.btnUpdate);
        cl = (CoordinatorLayout) findViewById(R.id.cLayout);
        firstName_l = (TextInputLayout) findViewById(R.id.signup_input_firstName);
        lastName_l = (TextInputLayout) findViewById(R.id.signup_input_lastName);
        email_l = (TextInputLayout) findViewById(R.id.signup_input_email);
        phone_l = (TextInputLayout) findViewById(R.id.signup_input_phone);
        SharedPreferences pref = getSharedPreferences(APP_PREF, 0); // 0 - for
        // private
        // mode
        otherNames = pref.getString("regOtherNames", null);
        lastName = pref.getString("regLastName", null);
        email = pref.getString("regEmail", null);
        age_group = pref.getString("regAgeGroup", null);
        interest = pref.getString("regInterest", null);
        phone = pref.getString("regPhone", null);
        gender_pr = pref.getString("regGender", null);
        lastUpdate = pref.getLong("lastUpdate", 0);
        // regID is read here only to be sent as the user id in the update request.
        regID = pref.getString("regID", null);
        // This requires regInterest to be stored, because split is called on it directly. For
        // example, "Food,Sports" gives ["Food","Sports"]. Spaces are not trimmed, so "Food,
        // Sports" yields " Sports", which will not match any title.
        arr_interest = interest.split(",");
        values = interest; // sent unchanged unless the picker reports a new selection
        interest_list = Arrays.asList(arr_interest);
        // A positive timestamp is formatted by Utils.convertTimestamp. Anything else, including
        // the default 0, shows "Never".
        if(lastUpdate>0)
        {
            Log.e("Last update",""+lastUpdate);
            String textLastUpdate=new Utils().convertTimestamp(lastUpdate);
            tvLastUpdate.setText(textLastUpdate);
        }
        else
        {
            tvLastUpdate.setText("Never");
        }
        // Splits the other names on single spaces; only one or two parts are displayed. For
        // example, lastName "doe" with otherNames "john paul" shows "Doe John Paul". With three or
        // more parts the label is left unchanged. Each part must be non-empty, because
        // substring(0, 1) is taken on it.
        String[] names =  otherNames.split(" ");
        if (names.length==1)
        {
            firstName = names[0];
            tvFullName.setText(lastName.substring(0, 1).toUpperCase() + lastName.substring(1)+" "+
                    firstName.substring(0, 1).toUpperCase() + firstName.substring(1));
        }
        else if (names.length==2)
        {
            firstName = names[0];
            secondName = names[1];
            tvFullName.setText(lastName.substring(0, 1).toUpperCase() + lastName.substring(1)+" "+
                    firstName.substring(0, 1).toUpperCase() + firstName.substring(1)+" "+
                    secondName.substring(0, 1).toUpperCase() + secondName.substring(1));
        }

        tvEmail.setText(email);
        tvGender.setText(gender_pr);
        tvAgeGroup.setText(age_group);
        tvInterest.setText(interest);
        tvPhone.setText(phone);
        // Acts only when InternetDetector reports a connection; otherwise it just shows a toast.
        // The order inside matters: views are bound first, because FetchInterest.onPreExecute and
        // the spinner setup use them immediately.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // check for Internet status
                InternetDetector cd = new InternetDetector(UpdateAccount.this);
                if (cd.isConnectedToInternet()) {
                    // Internet Connection is Present
                    details_layout.setVisibility(View.GONE);
                    update_layout.setVisibility(View.VISIBLE);
                    surname_u = (EditText) findViewById(R.id.txtUpdateLastName);
                    otherNames_u = (EditText) findViewById(R.id.txtUpdateFirstName);
                    email_u = (EditText) findViewById(R.id.txtUpdateEmail);
                    phone_u = (EditText) findViewById(R.id.txtUpdatePhone);
                    sex_sp = (Spinner) findViewById(R.id.gender);
                    ageGroup = (Spinner) findViewById(R.id.ageGroup);
                    preference = (MultiSpinner) findViewById(R.id.sectorCategory);
                    if (lastName != null) {
                        surname_u.setText(lastName);
                    }
                    if (otherNames != null) {
                        otherNames_u.setText(otherNames);
                    }
                    if (email != null) {
                        email_u.setText(email);
                    }
                    if (phone != null) {
                        phone_u.setText(phone);
                    }
                    // The watchers are attached after the setText prefill above, so filling the
                    // fields does not trigger validation; only later typing does.
                    otherNames_u.addTextChangedListener(new MyTextWatcher(otherNames_u));
                    surname_u.addTextChangedListener(new MyTextWatcher(surname_u));
                    email_u.addTextChangedListener(new MyTextWatcher(email_u));
                    phone_u.addTextChangedListener(new MyTextWatcher(phone_u));

                    // Loading spinner data from Fetch interests
                    new FetchInterest().execute();

                    // Gender dropdown
                    // Creating adapter for spinner
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter
                            .createFromResource(UpdateAccount.this, R.array.sex,
                                    android.R.layout.simple_spinner_item);

                    // Drop down layout style - list view with radio button
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // attaching data adapter to spinner
                    sex_sp.setAdapter(adapter);

                    // getIndex falls back to position 0 when the stored gender is not among the
                    // resource entries.
                    if (gender_pr != null) {
                        sex_sp.setSelection(getIndex(sex_sp,
                                gender_pr));
                    }

                    // Age Group dropdown
                    // Creating adapter for spinner
                    ArrayAdapter<CharSequence> adapter2 = ArrayAdapter
                            .createFromResource(UpdateAccount.this,
                                    R.array.age_group,
                                    android.R.layout.simple_spinner_item);

                    // Drop down layout style - list view with radio button
                    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // attaching data adapter to spinner
                    ageGroup.setAdapter(adapter2);

                    // The stored age group is preselected the same way, with position 0 as the
                    // fallback when there is no match.
                    if (age_group != null) {
                        ageGroup.setSelection(getIndex(ageGroup,
                                age_group));
                    }
                    // Spinner click listener
                    ageGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                           @Override
                                                           public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                                               age = parent.getItemAtPosition(pos).toString();

                                                           }            @Override
                                                           public void onNothingSelected(AdapterView<?> parentView) {
                                                            }
                                                       }
                    );

                    // This listener keeps gender in step with the spinner. validateGender compares
                    // that value with the placeholder text.
                    sex_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            gender = parent.getItemAtPosition(pos).toString();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }

                    });

                } else {
                    // Internet Connection is not present
                    Toast.makeText(UpdateAccount.this,
                            "No internet Connection", Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });
        // All validation and sending happens in submitForm.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();

            }
        });
    }

    /**
     * Validating email
     */
    private boolean validateEmail() {
        boolean valid = false;
        // The address is trimmed only for this check. An empty result fails here before
        // isValidEmail is even called.
        String email_add = email_u.getText().toString().trim();

        if (email_add.isEmpty() || !isValidEmail(email_add)) {
            email_l.setError(getString(R.string.err_msg_email));
            requestFocus(email_u);
        } else {
            email_l.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * Validating first name
     */
    private boolean validateFirstName() {
        boolean valid = false;

        // The text is not trimmed, so a name made only of spaces passes this check.
        if (otherNames_u.getText().toString().isEmpty()) {
            firstName_l.setError(getString(R.string.err_msg_firstName));
            requestFocus(otherNames_u);
        } else {
            firstName_l.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * Validating last name
     */
    private boolean validateLastName() {
        boolean valid = false;
        // Like the first-name check, this only rejects completely empty text.
        if (surname_u.getText().toString().isEmpty()) {
            lastName_l.setError(getString(R.string.err_msg_lastName));
            requestFocus(surname_u);
        } else {
            lastName_l.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * Validating phone
     */
    private boolean validatePhone() {
        boolean valid = false;

        // The phone number is optional: empty text passes. Non-empty text must be digits only, so
        // "0803" passes while "+234" or "080 3" fails.
        if (!phone_u.getText().toString().isEmpty() && !phone_u.getText().toString().matches("[0-9]+")) {
            phone_l.setError(getString(R.string.err_msg_phone));
            requestFocus(phone_u);
        } else {
            phone_l.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    private static boolean isValidEmail(String email) {
        // Both TextUtils.isEmpty and the platform Patterns.EMAIL_ADDRESS matcher must accept the
        // address.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // focuses the view and keeps the soft keyboard shown
    private void requestFocus(View view) {
        // The soft input mode is changed only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    private boolean validateAgeGroup(){
        boolean valid = false;
        // Only the exact placeholder text fails. Any other label, including any real group,
        // passes.
        if (age.equals("- Select your age group -")) {
            Snackbar.make(cl, "Please choose your age group value", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            valid = true;
        }
        return valid;
    }

    private boolean validateSectorCategory(){
        boolean valid = false;
        // values holds the stored regInterest until the interest picker reports a selection, and
        // afterwards the comma-joined titles, or "" when none is ticked.
        if (values.isEmpty() || values.equals("- Select your advert category -")) {
            // Both an empty selection and the literal placeholder title are rejected here.
            Snackbar.make(cl, "Please choose your advert interest", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            requestFocus(preference);
        } else {
            valid = true;
        }
        return valid;



    }
    private boolean validateGender(){
        boolean valid = false;

        // Fails only when the selected label is exactly the placeholder string.
        if (gender.equals("- Select your gender -")) {
            Snackbar.make(cl, "Please select your gender", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            requestFocus(sex_sp);
        } else {
            valid = true;
        }


        return valid;
    }

    private void submitForm() {

        // With short-circuit ||, checking stops at the first failure in this order: first name,
        // last name, email, age, gender, interest, phone. Only that one field shows its error. The
        // empty if body means nothing is sent when any check fails.
        if (!validateFirstName() || !validateLastName() || !validateEmail() || !validateAgeGroup()
                || !validateGender() || !validateSectorCategory() || !validatePhone()) {

        }
        else
        {
        InternetDetector cd = new InternetDetector(UpdateAccount.this);
        // Connectivity is checked again at submit time, because it may have dropped since the form
        // was opened.
        if (cd.isConnectedToInternet()) {
            // Internet Connection is Present
            // send the updated details to the server
            new UpdateUser().execute(surname_u.getText().toString(), otherNames_u.getText().toString(), email_u.getText().toString(),
                    phone_u.getText().toString(), values, age, gender);
        } else {
            // Internet Connection is not present
            Snackbar snackbar = Snackbar
                    .make(cl, "No internet connection", Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null).show();

        }

    }
    }

    /**
     * Scans the spinner's items linearly and compares them ignoring case. It returns the first
     * match, or 0 when none matches. For example, with items [placeholder, "Male", "Female"] and
     * "female", it returns 2.
     */
    private int getIndex(Spinner spinner, String myString) {

        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString()
                    .equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }
    // dialog box for upgrade option
    protected void showUpdateDialog() {

        // The positive button tries the store app's market link first. If no activity can handle
        // it, ActivityNotFoundException makes it fall back to the web store page. Either way the
        // activity then finishes. The negative button only cancels the dialog and shows a warning
        // toast, so the activity stays open.
        AlertDialog.Builder ab = new AlertDialog.Builder(UpdateAccount.this);
        ab.setTitle("Update").setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue").setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int num) {
                // do action for positive response
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")));
                }
                UpdateAccount.this.finish();
            }

        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel the dialog
                dialog.cancel();
                // warn that the app needs the update
                Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
            }
        });
        ab.create().show();
    }


    /**
     * Loads the advert categories for the interest picker. The inputs stay disabled while the
     * request runs, and they are re-enabled however the request ends.
     */
    public class FetchInterest extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling every input and the update button stops the user from submitting before
            // the picker has data.
            surname_u.setEnabled(false);
            otherNames_u.setEnabled(false);
            sex_sp.setEnabled(false);
            ageGroup.setEnabled(false);
            preference.setEnabled(false);
            email_u.setEnabled(false);
            phone_u.setEnabled(false);
            update.setEnabled(false);

            // The overlay is looked up here, and onPostExecute hides it again through this same
            // field.
            progressOverlay = findViewById(R.id.progress_overlay);
            Utils.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
        }

        @Override
        protected String doInBackground(String... arg) {
            // Performing back-end operations below

            String URL = "https://backend.example/api/" + KEY + "/json/list/category";
            // String parameters need to be enclosed in a JSON object before
            // transmission

            JSONObject parent = new JSONObject();
            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                // The version field is sent as the literal 20, not APP_VERSION.
                parent.put("product_ver", 20);
            } catch (JSONException ie) {
                ie.printStackTrace();
            }
            // Calling performURLCall method that executes the
            // BackgroundOperations
            return new Utils().performURLCall(URL,
                    String.valueOf(parent), "GET");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The inputs are re-enabled and the overlay hidden before parsing, so the form becomes
            // usable whatever the reply contains.
            surname_u.setEnabled(true);
            otherNames_u.setEnabled(true);
            sex_sp.setEnabled(true);
            ageGroup.setEnabled(true);
            preference.setEnabled(true);
            email_u.setEnabled(true);
            phone_u.setEnabled(true);
            update.setEnabled(true);
            Utils.animateView(progressOverlay, View.GONE, 0.0f, 200);
            try {
                // A reply that is not a JSON object, or that lacks header, status or code, throws
                // JSONException and lands in the catch below.
                JSONObject json = new JSONObject(result);
                JSONObject header = json.getJSONObject("header");
                String status = header.getString("status");
                String code = header.getString("code");
                // Both status "DONE" and code "200" are required. "ERROR" with "131" opens the
                // update dialog. Other responses are silently ignored, which leaves the picker
                // empty; a reply that is not JSON (an error marker included) shows a toast.
                if (status.equals("DONE") && code.equals("200")) {

                    // Example: data [{"title":"Sports"},{"title":"Food"}] with stored interest
                    // "Food" gives list [Sports, Food], items {Food=true, Sports=false}, and the
                    // re-sorted list [Food, Sports].
                    JSONArray data = json.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        Log.e("Data " + i, data.getJSONObject(i)
                                .getString("title"));
                        list.add(data.getJSONObject(i).getString("title"));
                    }
                    for (String li : list) {
                        // checking if the retrieved value matches any value in the intrrest and putting in hash map correpondingly
                        if (interest_list.contains(li)) {
                            // A title is ticked only when it exactly equals one of the stored
                            // interest parts. Because items is a map, a title that appears twice
                            // in the reply ends up as a single entry.
                            items.put(li, true);
                        } else {
                            items.put(li, false);
                        }
                    }
                    // the spinner reports ticks in the map's sorted order, so names follow it too
                    list = new ArrayList<>(items.keySet());
                    preference.setEnabled(true);
                    // The callback rebuilds values from the ticked flags. The flags are indexed
                    // like the sorted list, which is why list was re-sorted just above.
                    preference.setItems(items, new MultiSpinner.MultiSpinnerListener() {

                        @Override
                        public void onItemsSelected(boolean[] selected) {
                            // values is reset first, so it reflects only the latest selection.
                            values = "";
                            for (int i = 0; i < selected.length; i++) {
                                if (selected[i]) {
                                    // For example, flags [true, false, true] over [Art, Food,
                                    // Sports] build "Art,Sports,".
                                    values = values + list.get(i) + ",";
                                }
                            }
                            // The regex ",$" strips the single trailing comma, so "Art,Sports,"
                            // becomes "Art,Sports". With nothing ticked, values stays "", which
                            // validateSectorCategory rejects.
                            values = values.replaceAll(",$", ""); // values
                            // variable contains final result for intrests
                            Log.e("Values :", values);

                        }
                    });


                } else if (status.equals("ERROR") && code.equals("131")) {
                    // Only the pair status ERROR with code 131 opens the upgrade dialog.
                    showUpdateDialog();
                }

            } catch (JSONException e) {
                // This toast covers every parse failure, including a reply that is a plain marker
                // string rather than JSON.
                Toast.makeText(getApplicationContext(), "Error loading advert categories\nPlease try again later", Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Posts the edited details. On a confirmed success it saves them locally and moves to the home
     * screen.
     */
    private class UpdateUser extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show progress bar
            progress = new ProgressDialog(UpdateAccount.this);
            progress.setTitle("User info update in Progress..");
            // The dialog cannot be cancelled by the user. It stays up until onPostExecute
            // dismisses it.
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... arg) {
            // Performing back-end operations below
            String URL = "https://backend.example/api/" + KEY + "/json/users/updateDetails";
            // String parameters need to be enclosed in a JSON object before
            // transmission
            JSONObject parent = new JSONObject();
            // The user fields are nested under the "user" key, next to the same product fields
            // that FetchInterest sends.
            JSONObject user = new JSONObject();

            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);
                // arg indices follow the call in submitForm: 0 is last name, 1 other names, 2
                // email, 3 phone, 4 interests, 5 age group and 6 gender.
                user.put("id", regID);
                user.put("last_name", arg[0]);
                user.put("other_names", arg[1]);
                user.put("email", arg[2]);
                user.put("phone", arg[3]);
                user.put("preference", arg[4]);
                user.put("ageRange", arg[5]);
                user.put("gender", arg[6]);


                parent.put("user", user);
            } catch (JSONException ie) {
                ie.printStackTrace();
            }
            // Calling performURLCall method that executes the
            // BackgroundOperations
            return new Utils().performURLCall(URL,
                    String.valueOf(parent), "POST");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before any branching, so every outcome below closes it.
            progress.dismiss();

            // The reply is first compared with fixed marker strings from Utils.performURLCall.
            // "ce" shows a connection toast, while "uhe" and "ioe" both show the same snackbar.
            // Only other replies are parsed as JSON.
            if (result.equals("ce")) {
                // error occured during connection
                Toast.makeText(getApplicationContext(), "Connection Error has occurred\nPlease try again", Toast.LENGTH_LONG).show();

            } else if (result.equals("uhe")) {
                Snackbar snackbar = Snackbar
                        .make(cl, "Account details update error", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null).show();

            } else if (result.equals("ioe")) {
                Snackbar snackbar = Snackbar
                        .make(cl, "Account details update error", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null).show();

            } else {

                try {

                    JSONObject json = new JSONObject(result);
                    JSONObject header = json.getJSONObject("header");
                    String status = header.getString("status");
                    String code = header.getString("code");
                    Log.e("Status: ", status);
                    Log.e("Code: ", code);

                    // Only DONE with 200 saves anything. The ERROR 106 and ERROR 131 branches show
                    // messages, and any other pair shows nothing and leaves the form open.
                    if (status.equals("DONE") && code.equals("200")) {

                        // the response must carry the user id
                        json.getJSONObject("body").getString("id");

                        // The preferences are rewritten from the current form contents, values,
                        // gender and age, so that the next visit to this screen shows the
                        // submitted details.
                        SharedPreferences pref = getSharedPreferences(
                                APP_PREF, 0); // 0 - for
                        // private
                        // mode
                        SharedPreferences.Editor edit = pref.edit();

                        // Storing other names
                        edit.putString("regOtherNames", otherNames_u.getText().toString());
                        // Storing last name
                        edit.putString("regLastName", surname_u.getText().toString());
                        // Storing email
                        edit.putString("regEmail", email_u.getText().toString());
                        // Storing intrests
                        edit.putString("regInterest", values);
                        // Storing gender
                        edit.putString("regGender", gender);
                        // Storing age group
                        edit.putString("regAgeGroup", age);
                        //store last account update time
                        edit.putLong("lastUpdate",new Utils().getCurrentTime());
                        // The phone is saved only when non-empty, so clearing the field keeps the
                        // previously stored number.
                        if (!phone_u.getText().toString().equals("")) {
                            // Storing phone
                            edit.putString("regPhone", phone_u.getText().toString());
                        }
                        // commit writes synchronously, so the saved values are in place before the
                        // home screen starts.
                        edit.commit(); // commit changes

                        Toast.makeText(getApplicationContext(), "User details updated successfully!", Toast.LENGTH_SHORT).show();
                        // Take user to Home
                        Intent i = new Intent(getApplicationContext(),
                                HomeScreen.class);
                        startActivity(i);
                        // close this page
                        finish();


                    } else if (status.equals("ERROR") && code.equals("106")) {
                        // email already in use
                        Toast.makeText(getApplicationContext(), "Email Exist, Please choose a new one", Toast.LENGTH_SHORT).show();
                    } else if (status.equals("ERROR") && code.equals("131")) {
                        // error occured due to version in app
                        showUpdateDialog();
                    }

                } catch (JSONException e) {
                    // When a reply cannot be parsed, the user still gets a toast and is sent home,
                    // and this screen is finished without saving anything.
                    Toast.makeText(getApplicationContext(),
                            "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();
                    Intent i = new Intent(getApplicationContext(),
                            HomeScreen.class);
                    startActivity(i);
                    finish();
                    e.printStackTrace();

                }

            }

        }

    }

    /**
     * Revalidates a single field on every edit. The view passed in decides which validator runs.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        public void afterTextChanged(Editable editable) {
            // The switch picks a validator by the view's id. Ids other than the four text fields
            // are ignored, and only afterTextChanged does any work.
            switch (view.getId()) {
                case R.id.txtUpdateFirstName:
                    validateFirstName();
                    break;
                case R.id.txtUpdateLastName:
                    validateLastName();
                    break;
                case R.id.txtUpdateEmail:
                    validateEmail();
                    break;
                case R.id.txtUpdatePhone:
                    validatePhone();
                    break;

            }

        }
    }


}
