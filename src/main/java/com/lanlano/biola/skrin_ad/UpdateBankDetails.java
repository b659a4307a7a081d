/*
 * Lets the user view and change the bank account tied to their registration, then sends changes to
 * a web service. onCreate reads the saved preferences and shows either a read-only summary or the
 * edit form, and wires the edit icon, bank spinner and update button. The update button runs the
 * UpdateBank task, which posts the registration ID, selected bank and typed account number. On a
 * success reply the task writes the new details back to the same preferences, which makes later
 * visits open in summary mode. The bankName field, set by the spinner listener, and the progress
 * dialog are shared between the UI callbacks and the task.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Activity that switches between two sibling layouts: bankDetailsLayout holds the read-only
 * labels and updateBankDetailsLayout holds the edit form.
 */
public class UpdateBankDetails extends AppCompatActivity{

    //Declare Variables
    String AccountNumber, AccountName, regID, bankName;

    Spinner bank;

    CoordinatorLayout cl;
    TextInputLayout accountName_l, accountNumber_l;
    EditText accountName, accountNumber;
    Button update;
    ImageView edit;
    RelativeLayout accountDetails, updateBank;

    //Shared preference stored strings
    static final String APP_PREF = "SkrinAd_pref";
    /**
     * Copies of the stored details, filled only when the saved flag is true. The edit icon later
     * uses them to prefill the form.
     */
    String accountHolder, account_Number, bank_Name;
    boolean isBankUpdated;

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so both task callbacks share this
     * one dialog.
     */
    ProgressDialog progress;
    View progressOverlay;

    /**
     * These values are read from Variables when the Activity instance is built, before onCreate.
     * They form the product header of every update request.
     */
    Variables var = new Variables();
    final String PRODUCT_KEY = var.getProductKey();
    final int PRODUCT_ID = var.getProductID();
    String APP_VERSION = var.getAppVersion();
    final String KEY = var.getKey();

    List<String> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bank_details);

        //Up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        accountDetails = (RelativeLayout) findViewById(R.id.bankDetailsLayout);
        updateBank = (RelativeLayout) findViewById(R.id.updateBankDetailsLayout);

        //Declare Shared Preference
        SharedPreferences pref = getSharedPreferences(APP_PREF, MODE_PRIVATE);
        // Defaults to false, so a user with no saved flag gets the edit form rather than the
        // summary.
        isBankUpdated = pref.getBoolean("isBankUpdated", false);
        regID = pref.getString("regID", null);
        update = (Button)findViewById(R.id.btnUpdateAccount);

        // A true flag shows the stored bank details read-only, with the edit form hidden.
        // A false flag opens the edit form directly, but only when online.
        if(isBankUpdated) {
            // The account-name label is filled from the "regEmail" preference, not from an
            // account-name key.
            accountHolder = pref.getString("regEmail", null);
            account_Number = pref.getString("regAccountNumber", null);
            bank_Name = pref.getString("regBankName", null);

            accountDetails.setVisibility(View.VISIBLE);
            TextView tvBank, tvAccountName, tvAccountNumber;
            tvBank = (TextView) findViewById(R.id.lblBankName);
            tvAccountName = (TextView) findViewById(R.id.lblAccountName);
            tvAccountNumber = (TextView) findViewById(R.id.textView8);

            tvBank.setText(bank_Name);
            tvAccountName.setText(accountHolder);
            tvAccountNumber.setText(account_Number);

            updateBank.setVisibility(View.GONE);
        } else {
            InternetDetector detector =  new InternetDetector(UpdateBankDetails.this);
            if(detector.isConnectedToInternet()){
                updateBank.setVisibility(View.VISIBLE);
                accountDetails.setVisibility(View.GONE);
            }else{
                // Offline on a first visit, the blocking dialog sends the user home. It is shown
                // only if the Activity is not already finishing, because a dialog on a finishing
                // window can fail.
                if(!UpdateBankDetails.this.isFinishing()){
                    showDialog();
                }
            }
        }

        edit = (ImageView) findViewById(R.id.imgEditAccount);

        //Handle button, editText and textInputLayout
        accountNumber = (EditText) findViewById(R.id.txtAccountNumber);

        bank = (Spinner)findViewById(R.id.bankList);

        accountNumber_l = (TextInputLayout) findViewById(R.id.bank_update_account_number_l);

        // Validates again after every keystroke, so the error under the account number clears as
        // soon as the field is non-empty.
        accountNumber.addTextChangedListener(new MyTextWatcher(accountNumber));
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.bank, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bank.setAdapter(adapter);
        bank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Holds the label of the latest spinner selection. doInBackground reads it when
                // building the request and onPostExecute saves it, so it must be set before an
                // update is sent.
                bankName = parent.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        edit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                InternetDetector detector =  new InternetDetector(UpdateBankDetails.this);
                if(detector.isConnectedToInternet()){
                    accountDetails.setVisibility(View.GONE);
                    updateBank.setVisibility(View.VISIBLE);
                    accountNumber.setText(account_Number);
                    // Restores the saved bank in the spinner. getIndex falls back to position 0
                    // when the saved name is not in the list.
                    bank.setSelection(getIndex(bank, bank_Name));
                } else{
                    Toast.makeText(getApplicationContext(), "No internet connection!\nPlease check and try again later", Toast.LENGTH_SHORT).show();
                }
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored registration ID the button does nothing at all, with no message,
                // because the request needs a user identifier.
                if(regID != null && !regID.equals("")) {
                    InternetDetector detector =  new InternetDetector(UpdateBankDetails.this);
                    if(detector.isConnectedToInternet()){
                        if (validateAccountNumber()) {
                            // The account number is captured as the task argument when the button
                            // is pressed, but the success path later saves the EditText's text as
                            // it is at completion time.
                            new UpdateBank().execute(accountNumber.getText().toString());
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Please check you internet connection", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Validating bank account input
     */
    private boolean validateAccountName() {
        // Same pattern as validateAccountNumber: an empty field sets an error and moves focus, and
        // text present clears the error and returns true.
        boolean valid = false;

        if (accountName.getText().toString().isEmpty()) {
            accountName_l.setError("Invalid/empty account name");
            requestFocus(accountName);
        } else {
            accountName_l.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * Only checks that the field is not empty. Any non-empty text, such as "12", passes.
     */
    private boolean validateAccountNumber() {
        boolean valid = false;

        if (accountNumber.getText().toString().isEmpty()) {
            accountNumber_l.setError("Invalid/empty account number");
            requestFocus(accountNumber);
        } else {
            accountNumber_l.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }


    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            UpdateBankDetails.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Class with extends AsyncTask class
     */
    public class UpdateBank extends AsyncTask<String,String,String>{

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Runs on the UI thread before the request. Setting it non-cancelable stops the user
            // from dismissing it while the POST is in flight.
            progress = new ProgressDialog(UpdateBankDetails.this);
            progress.setTitle("Bank Details update in progress..");
            progress.setCancelable(false);

            if(!UpdateBankDetails.this.isFinishing()){
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // KEY is placed inside the path, so the endpoint depends on the value supplied by
            // Variables.
            String URL = "https://service.example/api/"+KEY+"/json/users/updateAccount";

            // Builds a body of the form {"product_key":…, "product_id":…, "product_ver":…,
            // "user":{"user":regID, "bank":bankName, "account":number}}.
            JSONObject parent = new JSONObject();
            JSONObject user = new JSONObject();

            try{
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", APP_VERSION);

                user.put("user", regID);
                user.put("bank", bankName);
                user.put("account", params[0]);

                parent.put("user", user);
            } catch (JSONException ex){
                ex.printStackTrace();
            }

            // Runs on the background thread. The returned string goes unchanged to onPostExecute,
            // which tells fixed short codes apart from a JSON reply.
            return new Utils().performURLCall(URL, String.valueOf(parent), "POST");
        }

        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // The dialog is dismissed only while the Activity is alive, since the task can finish
            // after the screen has closed.
            if(!UpdateBankDetails.this.isFinishing()) {
                progress.dismiss();
            }

            // The fixed short result codes are checked before any JSON parsing, so they never
            // reach the parser. Any other string is treated as a JSON reply.
            if(result.equals("ce")){
                Toast.makeText(getApplicationContext(), "Connection Error has occured\nPlease try again", Toast.LENGTH_LONG).show();
            }else if(result.equals("uhe") || result.equals("ioe")){
                Toast.makeText(getApplicationContext(), "Internal Error has occured\nPlease try again later", Toast.LENGTH_LONG).show();
            } else {
                Log.e("Update Account: ", result);
                try{
                    JSONObject jObj = new JSONObject(result);
                    JSONObject json_header = jObj.getJSONObject("header");

                    String status = json_header.getString("status");
                    String code = json_header.getString("code");

                    // Success needs both header fields to match exactly, for example status "DONE"
                    // with code "200". Setting "isBankUpdated" to true makes the next onCreate
                    // open in summary mode.
                    if(status.equals("DONE") && code.equals("200")){
                        SharedPreferences pref = getSharedPreferences(APP_PREF, MODE_PRIVATE);
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putBoolean("isBankUpdated", true);
                        edit.putString("regAccountNumber", accountNumber.getText().toString());
                        edit.putString("regBankName", bankName);
                        edit.apply();

                        Toast.makeText(getApplicationContext(), "Bank account details updated successfully", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                        finish();
                    } else if(status.equals("ERROR") && code.equals("111")){
                        Toast.makeText(getApplicationContext(), "Error updating account details\n Please try again later", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                        finish();
                    } else if(status.equals("ERROR") && code.equals("131")){
                        if(!UpdateBankDetails.this.isFinishing()){
                           showUpdateDialog();
                        }
                    }

                } catch (JSONException ex){
                    Toast.makeText(getApplicationContext(), "Internal Error has occured\nPlease try again later", Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the view it watches so one watcher class could serve several fields by switching on
     * the view ID. Only the account-number ID triggers validation.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view){
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int lengthBefore, int lengthAfter) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (view.getId()){
                case R.id.txtAccountNumber:
                    validateAccountNumber();
                    break;
            }
        }
    }

    /**
     * The only way out of this non-cancelable dialog is OK, which opens HomeScreen and closes this
     * screen, because the form cannot be used offline.
     */
    protected void showDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(UpdateBankDetails.this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Active internet connection required!\nPlease check and try again");
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Compares case-insensitively and returns the first match. With items "A Bank" and "B Bank",
     * the name "b bank" gives 1. A missing or null name gives 0, because equalsIgnoreCase(null) is
     * false.
     */
    private int getIndex(Spinner spinner, String myString){
        int index = 0;

        for(int i=0; i<spinner.getCount(); i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }

    protected void showUpdateDialog(){
        AlertDialog.Builder ab = new AlertDialog.Builder(UpdateBankDetails.this);
        ab.setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue")
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int which) {
                        // Tries the store app's market URI first. If no activity can handle it,
                        // the same listing is opened as a web URL. The Activity then finishes
                        // either way.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")));
                        }catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")));
                        }
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only closes the prompt and shows a warning toast. The user
                        // stays on this screen, and the details are not saved.
                        dialog.cancel();
                        Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
                    }
                });
        ab.create().show();
    }
}
