/*
 * Shows the user's stored reward balance and lets them claim it as a bank payout, or spend it on
 * top-ups, donations or betting transfers. onCreate reads registration and bank values from shared
 * preferences, starts GetData to learn which service types and lists the server allows, and wires
 * four buttons that each open a dialog or reveal an input section. The three sections share one
 * set of fields (etAmount, spServices, amount_l, btnSubmit, service), which point at whichever
 * section was opened or submitted last. submitForm validates through them and starts
 * SubmitRequest, whose reply decides whether the screen goes home, opens bank details or stays.
 * Each spinner list holds a placeholder at position 0, so a picked position p maps to code array
 * index p-1.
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
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handlers and both AsyncTask callbacks write these fields on the main thread; the two
 * doInBackground bodies read only KEY, PRODUCT_KEY, PRODUCT_ID and regID, plus their own
 * arguments.
 */
public class Reward extends AppCompatActivity {

    /**
     * btnSubmit is rebound to the submit button of whichever section was opened last, and each
     * section's submit handler reuses it.
     */
    Button btnCash, btnAirtime, btnDonate, btnSubmit, btnSubmitDonation, btnBetting, btnSubmitBetting;
    TextView reward_amount;
    ProgressDialog progress;
    EditText etAmount, etID;
    /**
     * account_num and bank default to empty strings when absent from preferences, so the cash
     * button treats an empty value as missing bank details. service holds the spinner title chosen
     * last, which validateService compares against the placeholder titles.
     */
    String logged, account_num, bank, status, regID, balance, phone, service;
    Spinner spServices;
    TextInputLayout amount_l, id_l;
    static final String APP_PREF = "SkrinAd_pref";
    boolean isBankUpdated;
    RelativeLayout top_up_l;
    /**
     * Parallel arrays filled by GetData. service_code[i] and service_name[i] describe the same
     * server entry, and that entry sits at position i+1 in its spinner list because position 0 is
     * the placeholder.
     */
    String service_code[], service_name[], donation_code[], org_name[], betting_code[], betting_coy[];
    TextView lblWhat;
    String KEY;
    String PRODUCT_KEY;
    int PRODUCT_ID;
    String[] serviceType;
    /**
     * Last selected positions in the top-up, donation and betting spinners. submitForm subtracts
     * one to index the code arrays, so position 3 reads service_code[2].
     */
    int servicePos;
    int donatePos;
    int bettingPos;
    String APP_VERSION;
    /**
     * Field initializers such as this one run before the constructor body, so var is ready when
     * the constructor reads from it.
     */
    Variables var = new Variables();
    /**
     * Spinner titles. GetData fills each list with its placeholder at index 0, followed by the
     * server titles in server order.
     */
    List<String> services_list = new ArrayList<String>(), donation_list = new ArrayList<String>(),
            betting_list = new ArrayList<String>();
    /**
     * GetData sets each flag when the matching type appears in service_type. The flag gates
     * parsing of that type's list, so a type that never appears leaves its code and name arrays
     * null.
     */
    boolean has_other_services = false;
    boolean has_betting_services = false;
    boolean has_donation_services = false;

    /**
     * Copies the key and product values from Variables once per instance, before onCreate runs, so
     * the AsyncTask background threads can read them from plain fields.
     */
    public Reward()
    {
        KEY = var.getKey();
        PRODUCT_KEY = var.getProductKey();
        PRODUCT_ID = var.getProductID();
        APP_VERSION = var.getAppVersion();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        reward_amount = (TextView)findViewById(R.id.tv_reward_balance);
        btnCash = (Button)findViewById(R.id.btn_claim_cash);
        btnAirtime = (Button)findViewById(R.id.btn_claim_airtime);
        btnDonate = (Button)findViewById(R.id.btn_donate);
        btnBetting = (Button)findViewById(R.id.btn_betting);

        // Get current balance
        SharedPreferences pref = getSharedPreferences(APP_PREF, 0); // 0 - for private mode
        regID = pref.getString("regID", null);
        isBankUpdated = pref.getBoolean("isBankUpdated", false);
        // This screen only reads current_balance and never writes it, so the figure shown is
        // whatever was stored last.
        balance = pref.getString("current_balance", null);
        account_num = pref.getString("regAccountNumber", "");
        bank = pref.getString("regBankName", "");

        // async call to fetch user services, once regID is read: doInBackground sends it
        new GetData().execute();

        // With no stored balance, the text view keeps its layout text. A whole number gains two
        // decimals, e.g. 1500 becomes 1500.00. Any value already holding a dot, such as 1500.5, is
        // shown unchanged.
        if (balance != null) {
            if (!balance.contains(".")) {
                balance += ".00";
            }

            reward_amount.setText(getResources().getString(R.string.naira) + " " + balance);
        }

        // A cash payout needs bank details. If either stored value is empty, the bank update
        // dialog is offered; otherwise the user is asked for an amount. The isFinishing guards
        // keep a dialog from opening on a screen that is already closing.
        btnCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (account_num != null && bank != null) {
                    Log.e("Account inside button", account_num + " "+ bank);

                    if (account_num.equals("") || bank.equals("")) {
                        if (!isFinishing()) {
                            showBankUpdateDialog();
                        }
                    } else
                    {
                        if (!isFinishing()) {
                            showInputDialog();
                        }
                    }
                }
            }
        });

        btnDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides itself on the first tap, so this handler runs once and the
                // watchers and listeners are added only once. From here on, the donation section
                // owns the shared etAmount, spServices, amount_l and btnSubmit fields until
                // another section is opened; each section's submit button takes them back.
                top_up_l = (RelativeLayout) findViewById(R.id.donateLayout);
                top_up_l.setVisibility(View.VISIBLE);
                btnDonate.setVisibility(View.GONE);

                etAmount = (EditText) findViewById(R.id.donate_txtAmount);
                spServices = (Spinner) findViewById(R.id.donate_services);
                amount_l = (TextInputLayout) findViewById(R.id.donate_amount_l);
                btnSubmit = (Button) findViewById(R.id.btnSubmitDonation);

                // MyTextWatcher2 routes on the watched view's id and has only the amount case,
                // since this section has no service-number field.
                etAmount.addTextChangedListener(new MyTextWatcher2(etAmount));

                // Built from donation_list, which GetData fills with the placeholder first, so
                // position 0 of this spinner never names a real organisation.
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Reward.this, android.R.layout.simple_list_item_1, donation_list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spServices.setAdapter(adapter);

                spServices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // service is shared by all three spinners and holds the title last picked
                        // in any of them; each submit button resets it from its own spinner.
                        service = parent.getItemAtPosition(pos).toString();
                        donatePos = pos;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rebinds the shared fields to the donation views, because opening another
                        // section after this one points them elsewhere. It then re-reads the title
                        // at donatePos so validateService checks this spinner's choice and not
                        // whichever spinner was touched last.
                        etAmount = (EditText) findViewById(R.id.donate_txtAmount);
                        amount_l = (TextInputLayout) findViewById(R.id.donate_amount_l);
                        spServices = (Spinner) findViewById(R.id.donate_services);
                        service = spServices.getItemAtPosition(donatePos).toString();
                        submitForm("donations");
                    }
                });
            }
        });

        btnAirtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top-up section alone also has a service-number field (etID, id_l) and a help
                // label, and only its submit path calls validateServiceNumber.
                top_up_l = (RelativeLayout) findViewById(R.id.topUpLayout);
                top_up_l.setVisibility(View.VISIBLE);
                btnAirtime.setVisibility(View.GONE);

                etAmount = (EditText) findViewById(R.id.txtAmount);
                etID = (EditText) findViewById(R.id.txtNumber);
                spServices = (Spinner) findViewById(R.id.services);
                lblWhat = (TextView) findViewById(R.id.lblWhat);
                amount_l = (TextInputLayout) findViewById(R.id.amount_l);
                id_l = (TextInputLayout) findViewById(R.id.service_id_l);
                btnSubmit = (Button) findViewById(R.id.btnSubmit);

                // Both watchers route on the watched view's id. The amount_l case re-runs
                // validateAmount and the service_id_l case re-runs validateServiceNumber.
                etAmount.addTextChangedListener(new MyTextWatcher(etAmount));
                etID.addTextChangedListener(new MyTextWatcher(etID));

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Reward.this, android.R.layout.simple_list_item_1, services_list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spServices.setAdapter(adapter);

                // Tapping the label explains what belongs in the service number field.
                lblWhat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHelp();
                    }
                });

                spServices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        service = parent.getItemAtPosition(pos).toString();
                        servicePos = pos;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Takes the shared fields back for the top-up section, as the donation and
                        // betting handlers do for theirs, before validation reads them.
                        etAmount = (EditText) findViewById(R.id.txtAmount);
                        amount_l = (TextInputLayout) findViewById(R.id.amount_l);
                        spServices = (Spinner) findViewById(R.id.services);
                        service = spServices.getItemAtPosition(servicePos).toString();
                        submitForm("topup");
                    }
                });
            }
        });

        btnBetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Follows the donation pattern, using the betting layout and betting_list.
                // bettingPos later indexes betting_code after one is subtracted for the
                // placeholder.
                top_up_l = (RelativeLayout) findViewById(R.id.bettingLayout);
                top_up_l.setVisibility(View.VISIBLE);
                btnBetting.setVisibility(View.GONE);

                etAmount = (EditText)findViewById(R.id.betting_txtAmount);
                spServices = (Spinner)findViewById(R.id.betting_services);
                amount_l = (TextInputLayout) findViewById(R.id.betting_amount_l);
                btnSubmit = (Button)findViewById(R.id.btnBettingSubmit);

                etAmount.addTextChangedListener(new MyTextWatcher2(etAmount));

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Reward.this, android.R.layout.simple_list_item_1, betting_list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spServices.setAdapter(adapter);

                spServices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        service = parent.getItemAtPosition(pos).toString();
                        bettingPos = pos;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });

                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rebinds the shared fields to the betting views and reloads the title at
                        // bettingPos before validation.
                        etAmount = (EditText) findViewById(R.id.betting_txtAmount);
                        amount_l = (TextInputLayout) findViewById(R.id.betting_amount_l);
                        spServices = (Spinner) findViewById(R.id.betting_services);
                        service = spServices.getItemAtPosition(bettingPos).toString();
                        submitForm("betting");
                    }
                });
            }
        });

        Intent appLinkIntent = getIntent();
        String appLinkAction = appLinkIntent.getAction();
        Uri appLinkData = appLinkIntent.getData();

        // check if registered
        status = pref.getString("status", null);
        // These checks run after every listener is set and after GetData has started. finish()
        // does not end onCreate; it closes the screen afterwards, which is why GetData's
        // onPostExecute tests isFinishing.
        logged = pref.getString("loggedIn", null);

        //check if verified or logged in, display appropriate page;
        if (status == null) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
            Toast.makeText(getApplicationContext(), "Please register to continue.", Toast.LENGTH_LONG).show();
            finish();
        }
        else if (status.equals("registered") && logged != null && logged.equals("no")) {
            // A null status goes to WelcomeActivity. Status "registered" with loggedIn exactly
            // "no" goes to Login. Any other combination, including loggedIn null or a different
            // status value, keeps this screen.
            startActivity(new Intent(getApplicationContext(), Login.class));
            Toast.makeText(getApplicationContext(), "Please login to continue.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // show the dialog prompt
    protected void showInputDialog() {
        // inflate the amount prompt view
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with a null parent because the dialog supplies the container. The txtAmount
        // found below belongs to the dialog's view, not to the top-up section's view with the same
        // id.
        View promptView = layoutInflater.inflate(R.layout.activity_amount_dialog, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(promptView);
        final EditText editText = (EditText) promptView.findViewById(R.id.txtAmount);
        // Not cancelable, so the dialog closes only through Ok or Cancel.
        adb.setCancelable(false).setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String amount = editText.getText().toString();

                        try {
                            // Only whole numbers pass. Empty text, 12.5, or a value past the int
                            // range throws NumberFormatException and shows the error toast.
                            // Leading zeros are dropped, so 0500 is sent as 500.
                            int amt = Integer.parseInt(amount);

                            InternetDetector internetDetector = new InternetDetector(Reward.this);

                            if (internetDetector.isConnectedToInternet())
                            {
                                Log.e("Amount", "" + amt);

                                // A payout passes only the type and amount, and SubmitRequest
                                // reads no product code or number for this type.
                                new SubmitRequest().execute("payout", "" + amt);
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                            }

                        } catch (NumberFormatException e) {

                            Toast.makeText(getApplicationContext(),"Operation error has occurred, please try again later",Toast.LENGTH_SHORT).show();

                        }
                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // create an alert dialog
        AlertDialog alert = adb.create();
        alert.show();
    }

    //  show update banking details dialog
    protected void showBankUpdateDialog(){
        // Yes opens UpdateBankDetails and closes this screen, so coming back later creates a new
        // instance whose onCreate reads the bank values again.
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Error")
                .setMessage("You have not updated your bank account details?\n\nDo you want to update it now?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int num) {
                        startActivity(new Intent(getApplicationContext(), UpdateBankDetails.class));
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        ab.create().show();
    }

    // validating amount and service number
    private boolean validateAmount() {
        // Only checks that the trimmed text is not empty; the amount range is not checked here. It
        // works on whichever views etAmount and amount_l currently point to, so the section's
        // submit handler must bind them first.
        boolean status = true;

        String amount = etAmount.getText().toString().trim();

        if (amount.isEmpty()) {
            amount_l.setError(getString(R.string.err_msg_emptyAmount));
            requestFocus(etAmount);

            status = false;
        }
        else
        {
            // Clears any earlier error once text is present.
            amount_l.setErrorEnabled(false);
        }

        return status;
    }

    private boolean validateServiceNumber() {
        // Reads etID and id_l, which are assigned only when the top-up section opens; submitForm
        // calls this only for topup. Unlike the amount check, the text is not trimmed, so spaces
        // alone pass.
        boolean status = false;

        if (etID.getText().toString().isEmpty())
        {
            id_l.setError("Invalid/empty service number/ID");
            requestFocus(etID);
        }
        else
        {
            id_l.setErrorEnabled(false);

            status = true;
        }
        return status;
    }

    /**
     * Compares service to the three placeholder titles exactly as GetData adds them. If a
     * placeholder's text changes in one place but not the other, the placeholder passes as a real
     * choice. A real choice returns true, while a placeholder shows a toast naming which list
     * still needs a pick.
     */
    private boolean validateService() {
        boolean status = false;

        if (service.equals("- Select service type -"))
        {
            Toast.makeText(getApplicationContext(), "Please select a service", Toast.LENGTH_LONG).show();
            requestFocus(spServices);
        }
        else if (service.equals("- Select Betting Company -"))
        {
            Toast.makeText(getApplicationContext(), "Please select a betting company to receive fund", Toast.LENGTH_LONG).show();
            requestFocus(spServices);
        }
        else if (service.equals("- Select receiving organisation -"))
        {
            Toast.makeText(getApplicationContext(), "Please select the fund receiving organization", Toast.LENGTH_LONG).show();
            requestFocus(spServices);
        }
        else
            status = true;

        return status;
    }

    // explains what the service ID refers to
    protected void showHelp() {
        // Cancelable and has no buttons, so the back key dismisses it.
        AlertDialog.Builder ab = new AlertDialog.Builder(Reward.this);
        ab.setCancelable(true);
        ab.setTitle("Service ID");
        ab.setMessage("This is being referred to as number relating to your choice of service" +
                "\nFor example Phone number for Data and Recharge card option, Smart card number for multilinks service, etc");
        ab.create().show();
    }

    /**
     * Moves focus to the field that failed. The soft keyboard is forced visible for this window
     * only if the view accepted focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Re-validates after every edit, picking the check from the id of the view it was built with.
     * Views with any other id do nothing.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.amount_l:
                    validateAmount();
                    break;
                case R.id.service_id_l:
                    validateServiceNumber();
                    break;
            }
        }
    }

    /**
     * Variant with only the amount case, attached in the donation and betting sections.
     */
    private class MyTextWatcher2 implements TextWatcher {

        private View view;

        private MyTextWatcher2(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.amount_l:
                    validateAmount();
                    break;
            }
        }
    }

    /**
     * type selects what goes to SubmitRequest. Top-up also needs the service number and sends
     * service_code; donations sends donation_code; betting sends betting_code. Each code is taken
     * at the spinner position minus one. Any other type does nothing.
     */
    private void submitForm(String type) {

        // check if valid in terms of amount and service type
        if (validateAmount() && validateService())
        {
            // validateService runs only after the amount passes, because of the short-circuit &&,
            // so at most one of the two messages shows per tap.
            if (type.equals("topup"))
            {
                // call validateServiceNumber for additional checks for top up
                if (validateServiceNumber())
                {
                    // check network availability
                    InternetDetector internetDetector = new InternetDetector(Reward.this);

                    if (internetDetector.isConnectedToInternet())
                    {
                        // Worked example: with server services A and B, the spinner holds
                        // placeholder, A, B. Picking B gives servicePos 2 and sends
                        // service_code[1]. Argument order is type, amount, code, number, matching
                        // the indices SubmitRequest reads.
                        new SubmitRequest().execute(type, etAmount.getText().toString(), service_code[servicePos-1], etID.getText().toString());
                    }
                    else
                        Toast.makeText(getApplicationContext(), "Action requires Internet", Toast.LENGTH_LONG).show();
                }
            }
            else if (type.equals("donations"))
            {
                InternetDetector internetDetector = new InternetDetector(Reward.this);

                if (internetDetector.isConnectedToInternet())
                {
                    // Sends three arguments; SubmitRequest reads arg[3] only for topup.
                    new SubmitRequest().execute(type, etAmount.getText().toString(), donation_code[donatePos-1]);
                }
                else
                    Toast.makeText(getApplicationContext(), "Action requires Internet", Toast.LENGTH_LONG).show();
            }
            else if (type.equals("betting"))
            {
                InternetDetector internetDetector = new InternetDetector(Reward.this);

                if (internetDetector.isConnectedToInternet())
                {
                    new SubmitRequest().execute(type, etAmount.getText().toString(), betting_code[bettingPos-1]);
                }
                else
                    Toast.makeText(getApplicationContext(), "Action requires Internet", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opened when either AsyncTask receives status ERROR with code 131. Update Now opens the app's
     * store page and closes this screen. No keeps the screen open and shows a warning toast.
     */
    protected void showUpdateDialog(){
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date" +
                        "\nPlease update to continue")
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int num) {
                        // redirect to play store to update app
                        try {
                            // ActivityNotFoundException means no installed app handles the market
                            // scheme, so the catch opens the same listing in a browser.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")
                            ));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")
                            ));
                        }

                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
                    }
                });

        ab.create().show();
    }

    /**
     * Fetches the allowed service types and lists for regID. It takes no arguments. Its result is
     * either the raw response text or one of the strings ce, uhe or ioe returned by
     * Utils.performURLCall, which onPostExecute checks before parsing.
     */
    public class GetData extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {

            Utils sh = new Utils();

            String URL = "https://rewards.example/api/" + KEY + "/json/reward/getData";

            // The JSON body holds the product fields and a nested user object with the id, and it
            // is passed to performURLCall even though the method is GET.
            JSONObject parent = new JSONObject();

            JSONObject user = new JSONObject();

            // A JSONException here is only printed, and the call still goes ahead with whatever
            // fields were added before the failure.
            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);

                user.put("id", regID);
                parent.put("user", user);

                if(regID != null)
                    Log.e("User ID", regID);

                Log.e("Earnings JSON", "" + parent);

            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            return sh.performURLCall(URL, String.valueOf(parent), "GET");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The screen already redirected to WelcomeActivity or Login; its result is not shown.
            if (isFinishing())
                return;

            Log.e("Reward data: ", result);

            // ce shows a toast and leaves the screen open, with no button enabled by this task.
            // uhe and ioe instead send the user back to HomeScreen.
            if(result.equals("ce"))
            {
                Toast.makeText(getApplicationContext(), "Connection Error has occurred" +
                                "\nPlease try again",
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                if(result.equals("uhe") || result.equals("ioe")) {
                    Toast.makeText(getApplicationContext(), "An internal error has occurred" +
                                    "\nPlease try again later",
                            Toast.LENGTH_LONG).show();

                    startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                    finish();
                }
                else {
                    try {
                        // Expected shape: a header holding status and code strings and, on
                        // success, body.userData holding service_type plus a services, donations
                        // or betting array for each listed type. Any missing key throws
                        // JSONException, which sends the user to HomeScreen.
                        JSONObject json = new JSONObject(result);

                        JSONObject header = json.getJSONObject("header");
                        String status = header.getString("status");
                        String code = header.getString("code");

                        if(status.equals("DONE") && code.equals("200")) // everything is fine
                        {
                            JSONObject body = json.getJSONObject("body");
                            JSONObject user_data = body.getJSONObject("userData");

                            // The result is unused, but this call still requires userData to hold
                            // a user object; without one it throws and the catch returns to
                            // HomeScreen.
                            user_data.getJSONObject("user");

                            Log.e("Account ", bank + " " + account_num + " phone " +phone);

                            JSONArray service_type = user_data.getJSONArray("service_type");

                            serviceType = new String[service_type.length()];

                            // Each recognised type enables its button, and three of them also set
                            // a flag. Unrecognised types are only copied into serviceType. A
                            // repeated type just enables the same button again.
                            for(int i = 0; i < service_type.length(); i++)
                            {
                                Log.e("Service type ", service_type.getString(i));

                                if(service_type.getString(i).equals("payout"))
                                    btnCash.setEnabled(true);

                                if(service_type.getString(i).equals("topup"))
                                {
                                    has_other_services = true;
                                    btnAirtime.setEnabled(true);
                                }

                                if(service_type.getString(i).equals("donations"))
                                {
                                    has_donation_services = true;
                                    btnDonate.setEnabled(true);
                                }

                                if(service_type.getString(i).equals("betting"))
                                {
                                    has_betting_services = true;
                                    btnBetting.setEnabled(true);
                                }

                                serviceType[i] = service_type.getString(i);
                            }

                            if(has_other_services)
                            {
                                JSONArray services = user_data.getJSONArray("services");

                                service_code = new String[services.length()];
                                service_name = new String[services.length()];

                                // The placeholder goes in first, so the title at server index i
                                // lands at spinner position i+1, matching the minus-one lookup in
                                // submitForm.
                                services_list.add(0, "- Select service type -");

                                for(int i = 0; i < services.length(); i++)
                                {
                                    // Service entries use the keys code and title. If an entry
                                    // lacks one, parsing stops there with the arrays partly
                                    // filled, and the catch leaves the screen.
                                    service_code[i] = services.getJSONObject(i).getString("code");
                                    service_name[i] = services.getJSONObject(i).getString("title");
                                    services_list.add(i+1, services.getJSONObject(i).getString("title"));

                                    Log.e("Service "+(i+1), service_code[i]+ " " + service_name[i]);
                                }
                            }

                            // fetch donation services list
                            if (has_donation_services)
                            {
                                JSONArray donation_services = user_data.getJSONArray("donations");

                                donation_code = new String[donation_services.length()];
                                org_name = new String[donation_services.length()];

                                donation_list.add(0, "- Select receiving organisation -");

                                for(int i = 0; i < donation_services.length(); i++)
                                {
                                    // Donation entries use ref as the code and name as the label,
                                    // unlike the services' code and title keys.
                                    donation_code[i] = donation_services.getJSONObject(i).getString("ref");
                                    org_name[i] = donation_services.getJSONObject(i).getString("name");
                                    donation_list.add(i+1, donation_services.getJSONObject(i).getString("name"));

                                    Log.e("Donation Service "+(i+1), donation_code[i]+ " " + org_name[i]);
                                }
                            }

                            // fetch betting services list
                            if (has_betting_services)
                            {
                                JSONArray betting_services = user_data.getJSONArray("betting");

                                betting_code = new String[betting_services.length()];
                                betting_coy = new String[betting_services.length()];

                                betting_list.add(0, "- Select Betting Company -");

                                for(int i = 0; i < betting_services.length(); i++)
                                {
                                    // Betting entries use the same ref and name keys as donations.
                                    betting_code[i] = betting_services.getJSONObject(i).getString("ref");
                                    betting_coy[i] = betting_services.getJSONObject(i).getString("name");
                                    betting_list.add(i+1, betting_services.getJSONObject(i).getString("name"));

                                    Log.e("Betting Service "+(i+1), betting_code[i]+ " " + betting_coy[i]);
                                }
                            }
                        }
                        else if(status.equals("ERROR") && code.equals("131"))
                        {
                            // Any status and code other than DONE/200 or ERROR/131 is ignored,
                            // leaving the buttons untouched and showing no message.
                            if(!isFinishing())
                                showUpdateDialog(); // notify user to update
                        }
                    } catch (JSONException je) {
                        Toast.makeText(getApplicationContext(), "An internal error has occurred" +
                                        "\nPlease try again later",
                                Toast.LENGTH_LONG).show();

                        startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                        finish();

                        je.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Posts one claim. arg[0] is the type (payout, topup, donations or betting) and arg[1] the
     * amount text. arg[2] is the product code for every type but payout, and arg[3] the service
     * number for topup only.
     */
    public class SubmitRequest extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is created only while the screen is open, and because it is not
            // cancelable it blocks input until onPostExecute dismisses it.
            if (!isFinishing()) {
                progress = new ProgressDialog(Reward.this);
                progress.setTitle("Processing your request..");
                progress.setCancelable(false);

                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... arg) {

            Utils sh = new Utils();

            String URL = "https://rewards.example/api/" + KEY + "/json/reward/postRequest";

            JSONObject parent = new JSONObject();

            try {
                parent.put("product_key", PRODUCT_KEY);
                parent.put("product_id", PRODUCT_ID);
                parent.put("product_ver", 20);
                parent.put("type", arg[0]);

                parent.put("user_id", regID);
                parent.put("amount", arg[1]);

                // Payout carries no code, so arg[2] is read only for the other types, and arg[3]
                // only for topup.
                if (!(arg[0].equals("payout")))
                {
                    parent.put("productCode", arg[2]);
                }

                if (arg[0].equals("topup"))
                {
                    parent.put("number", arg[3]);
                }

                Log.e("JSON", "" + parent);

            } catch (JSONException ie) {
                ie.printStackTrace();
            }

            return sh.performURLCall(URL, String.valueOf(parent), "POST");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissal is skipped if the screen is already finishing.
            if (!isFinishing()) {
                progress.dismiss();
            }

            Log.e("Top up response: ", result);

            try {
                // A ce, uhe or ioe result is not JSON, so parsing throws and the generic error
                // toast shows; there is no separate connection-error message here.
                JSONObject json = new JSONObject(result);

                JSONObject header = json.getJSONObject("header");
                String status = header.getString("status");
                String code = header.getString("code");

                // Only DONE with code 200 leaves for HomeScreen. ERROR 128 opens
                // UpdateBankDetails, and ERROR 131 opens the update dialog. ERROR 125, 126, 127
                // and 129 only show a toast and keep the form so the user can retry. Any other
                // combination shows nothing.
                if(status.equals("DONE") && code.equals("200"))
                {
                    Toast.makeText(getApplicationContext(), "Your transaction was successful!", Toast.LENGTH_LONG).show();

                    // return back to home page
                    startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                    finish();
                }
                else if(status.equals("ERROR") && code.equals("125"))
                {
                    Toast.makeText(getApplicationContext(), "Error!\nInvalid input detected," +
                                    "\nPlease check and try again later",
                            Toast.LENGTH_LONG).show();

                }
                else if(status.equals("ERROR") && code.equals("126"))
                {
                    Toast.makeText(getApplicationContext(), "Error!\nInput amount out of range(from 100 to 30000)",
                            Toast.LENGTH_LONG).show();

                }
                else if(status.equals("ERROR") && code.equals("127"))
                {
                    Toast.makeText(getApplicationContext(), "Error!\nInput amount out of range(from 100 to 50000)",
                            Toast.LENGTH_LONG).show();

                }
                else if(status.equals("ERROR") && code.equals("128"))
                {
                    Toast.makeText(getApplicationContext(), "Error!\nIncomplete account details, please update",
                            Toast.LENGTH_LONG).show();

                    startActivity(new Intent(getApplicationContext(), UpdateBankDetails.class));
                    finish();
                }
                else if(status.equals("ERROR") && code.equals("129"))
                {
                    Toast.makeText(getApplicationContext(), "Error\nInsufficient account balance!",
                            Toast.LENGTH_LONG).show();
                }
                else if(status.equals("ERROR") && code.equals("131"))
                {
                    if(!isFinishing())
                        showUpdateDialog(); // notify user to update
                }

            } catch (JSONException je){
                Toast.makeText(getApplicationContext(), "An internal error has occurred please try again later",
                        Toast.LENGTH_LONG).show();

                je.printStackTrace();
            }
        }
    }
}
