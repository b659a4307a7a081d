/*
 * Lets a signed-in user change their password. Three fields are checked locally, and then the
 * current and new passwords are sent to the server with the stored registration id. Validation
 * runs in two places: live for each field through MyTextWatcher, and all at once in submitForm,
 * which stops at the first failure. UpdatePassword posts the JSON request off the main thread and
 * acts on the header status and code of the reply. On success it stores a SHA-1 hash of the new
 * password and returns to HomeScreen; otherwise it shows the out-of-date dialog or an error toast.
 * The product values from Variables are read once, when the activity is constructed, and reused
 * for every request.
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
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordUpdate extends AppCompatActivity {

	/**
	 * Created in onPreExecute only when the activity is not finishing, and dismissed in
	 * onPostExecute under the same check.
	 */
	ProgressDialog progress;
	// SharedPreferences
	static final String APP_PREF = "SkrinAd_pref";
        /**
         * Sent as the user id of the request; it stays null when the "regID" preference was never
         * written.
         */
        String regID;
    CoordinatorLayout cl;
	EditText etCurrentPassword, etNewPassword, etConfirmPassword;
    Button btnReset;
    String currentPassword;
    TextInputLayout current_password_l, password_l, confirm_password_l;
    Context context;

    /**
     * These fields are initialised during construction, before onCreate, so every request in this
     * activity's lifetime sends the same product values.
     */
    Variables var = new Variables();
    final String PRODUCT_KEY = var.getProductKey();
    final int PRODUCT_ID = var.getProductID();
    String APP_VERSION = var.getAppVersion();
    final String KEY = var.getKey();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_update);
        cl = (CoordinatorLayout)findViewById(R.id.cl_ressetPassword);

        //registration id
        SharedPreferences pref = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
        // With a null regID, putting it into the JSONObject removes the "id" key, so the request
        // then carries no user id.
        regID = pref.getString("regID", null);

		etCurrentPassword = (EditText)findViewById(R.id.txtUCurrentPassword);
		etNewPassword = (EditText)findViewById(R.id.txtUNewPassword);
		etConfirmPassword = (EditText)findViewById(R.id.txtUConfirmPassword);

        current_password_l = (TextInputLayout) findViewById(R.id.update_current_password);
        password_l = (TextInputLayout) findViewById(R.id.update_new_password);
        confirm_password_l = (TextInputLayout) findViewById(R.id.update_confirm_password);

        btnReset = (Button)findViewById(R.id.btnResetPassword);

        // Each watcher re-checks only its own field after every edit, so a field's error clears as
        // soon as it becomes non-empty. The match between the new and confirm fields is checked
        // only on submit.
        etCurrentPassword.addTextChangedListener(new MyTextWatcher(etCurrentPassword));
        etNewPassword.addTextChangedListener(new MyTextWatcher(etNewPassword));
        etConfirmPassword.addTextChangedListener(new MyTextWatcher(etConfirmPassword));

		btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
	}

    /**
     * Validates user and posts request to server
     */
    private void submitForm() {

        // The checks run in a fixed order (current, new, confirm, match) and return at the first
        // failure, so only that field gets focus. For example, with both the new and confirm
        // fields blank, only the new field is flagged by this pass.
        if (!validateCurrentPassword()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        if (!validatePassword2()) {
            return;
        }

        if (!validatePasswordMatch()) {
            return;
        }

        // Post update request to server
        new UpdatePassword().execute(regID, etCurrentPassword.getText().toString(), etNewPassword.getText().toString());

    }

    private boolean validateCurrentPassword() {

        boolean bool;

        String password = etCurrentPassword.getText().toString();
        // Only emptiness is checked: a single space counts as a valid entry, and there is no
        // length or character rule.
        if (password.isEmpty()) {
            current_password_l.setError(getString(R.string.err_msg_password));
            bool = false;
            requestFocus(etCurrentPassword);
        } else {
            current_password_l.setErrorEnabled(false);
            bool = true;
        }
        return bool;
    }

    private boolean validatePassword() {

        boolean bool;

        String password = etNewPassword.getText().toString();
        if (password.isEmpty()) {
            password_l.setError(getString(R.string.err_msg_password));
            bool = false;
            requestFocus(etNewPassword);
        } else {
            password_l.setErrorEnabled(false);
            bool = true;
        }
        return bool;
    }

    private boolean validatePassword2() {

        boolean bool;

        String password = etConfirmPassword.getText().toString();
        if (password.isEmpty()) {
            confirm_password_l.setError(getString(R.string.err_msg_password));
            bool = false;
            requestFocus(etConfirmPassword);
        } else {
            confirm_password_l.setErrorEnabled(false);
            bool = true;
        }
        return bool;
    }

    private boolean validatePasswordMatch() {

        boolean bool;


        String password = etNewPassword.getText().toString();
        String password2 = etConfirmPassword.getText().toString();
        // The comparison is exact and includes case and whitespace, so "abc" against "abc " fails
        // and both layouts show the mismatch message.
        if (!password.equals(password2)) {
            password_l.setError(getString(R.string.err_msg_password_mismatch));
            confirm_password_l.setError(getString(R.string.err_msg_password_mismatch));
            bool = false;
            requestFocus(etNewPassword);
        } else {
            password_l.setErrorEnabled(false);
            bool = true;
        }
        return bool;
    }

    private void requestFocus(View view) {
        // The soft keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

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
            // The view passed to the constructor decides which validator runs; an id not listed
            // here does nothing.
            switch (view.getId()) {
                case R.id.txtUCurrentPassword:
                    validateCurrentPassword();
                    break;
                case R.id.txtUNewPassword:
                    validatePassword();
                    break;
                case R.id.txtUConfirmPassword:
                    validatePassword2();
                    break;
            }
        }
    }

    // Should show user update dialog to download latest APK
    protected void showUpdateDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Update")
                .setMessage("Your current version of SKRINAD app is out of date\nPlease update to continue")
                .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface diag, int num) {

                        // The store app's market: link is tried first; if no app handles that
                        // scheme, ActivityNotFoundException falls back to the web page. In both
                        // cases this screen then finishes.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanlano.biola.skrin_ad")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanlano.biola.skrin_ad")));
                        }
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Choosing "No" keeps the user on this screen and only shows a warning
                        // toast.
                        dialog.cancel();
                        Toast.makeText(getApplicationContext(), "Please note that SKRINAD will not function well until the required update is made", Toast.LENGTH_LONG).show();
                    }
                });
        AlertDialog alert = ab.create();
        alert.show();

    }

	private class UpdatePassword extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// When the activity is already finishing, no dialog is created and progress keeps its
			// earlier value.
			if(!isFinishing()) {
				progress = new ProgressDialog(PasswordUpdate.this);
				progress.setTitle("Password update in Progress..");
				progress.setCancelable(false);
				progress.show();
			}

		}

		@Override
		protected String doInBackground(String... arg) {

			// URL to update
			String URL = "https://api.example/api/"+KEY+"/json/users/updatePassword";

			JSONObject parent = new JSONObject();
			JSONObject user = new JSONObject();
			// A JSONException is only printed, and the request is still sent with whatever fields
			// were put before the failure.
			try {
				parent.put("product_key", PRODUCT_KEY);
				parent.put("product_id", PRODUCT_ID);
				parent.put("product_ver", APP_VERSION);

				user.put("id", arg[0]);
				user.put("old_password", arg[1]);
				user.put("password", arg[2]);

				parent.put("user", user);
			} catch (JSONException ie) {
				ie.printStackTrace();
			}

            // The body is sent as the JSON text of parent. The returned string is either a reply
            // body or one of the marker strings checked in onPostExecute.
            return new Utils().performURLCall(URL, parent+"","POST");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(!isFinishing()) {
				progress.dismiss();
			}

			// The marker strings "ce", "uhe" and "ioe" are handled before any parsing; any other
			// text is treated as a JSON reply.
			if (result.equals("ce")) {
				Toast.makeText(getApplicationContext(), "Connection Error has occurred\nPlease try again", Toast.LENGTH_LONG).show();
			} else if (result.equals("uhe") || result.equals("ioe")) {
				Toast.makeText(getApplicationContext(), "Error updating password\nPlease try again later", Toast.LENGTH_LONG).show();
			} else {

                try {

                    // try to parse result to JSON

                    JSONObject json = new JSONObject(result); // convert string to JSON
                    // The reply must have a "header" object with "status" and "code" strings. If
                    // either is missing, a JSONException jumps to the catch block, which returns
                    // to HomeScreen.
                    JSONObject headerJObj = json.getJSONObject("header"); // we get header object

                    String status = headerJObj.getString("status");

                    String code = headerJObj.getString("code");

                        Log.e("Status: ", status);

                        Log.e("Code: ", code);

                        // Success needs both values to match as strings: status "DONE" with code
                        // "200". For example, "DONE" with "201" falls to the generic error toast.
                        if (status.equals("DONE") && code.equals("200")) { // if update is successful, status should be "DONE"

                            JSONObject body = json.getJSONObject("body");

                            // The value is discarded, but a body without "id" throws a
                            // JSONException and takes the catch path, so the new hash is not
                            // stored.
                            body.getString("id");

                            //shared preferences
                            SharedPreferences pref = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = pref.edit();
                            // The hash is taken from the field before it is cleared below;
                            // swapping these steps would hash an empty string.
                            edit.putString("regPassword", Utils.convertToSHA1(etNewPassword.getText().toString())); // stores hash of the new password
                            edit.apply();

                            // Clearing the fields fires their watchers, so the empty-field errors
                            // are set just before the screen finishes.
                            etConfirmPassword.setText("");
                            etCurrentPassword.setText("");
                            etNewPassword.setText("");


                            Toast.makeText(getApplicationContext(), "Password has been updated successfully", Toast.LENGTH_LONG).show();

                            startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                            finish();

                        } else if (status.equals("ERROR") && code.equals("131")) {
                        // if status is Error and the code is 131, APK is out of date
                        if (!isFinishing()) {
                            showUpdateDialog(); // shows user update dialog
                        }
                    }  else if(status.equals("ERROR") && code.equals("118")) {

                        // Code 118 leaves the user on this screen with the fields intact so the
                        // current password can be re-entered.
                        Toast.makeText(getApplicationContext(), "Error\nInvalid current password, please check and try again later", Toast.LENGTH_LONG).show();

                    } else {

                            Toast.makeText(getApplicationContext(), "Error updating password, please try again later", Toast.LENGTH_LONG).show();

                        }
                } catch (JSONException e) {
                        // Any malformed reply ends the screen and sends the user back to
                        // HomeScreen.
                        Toast.makeText(getApplicationContext(), "An internal error has occurred\nPlease try again later", Toast.LENGTH_LONG).show();

                        startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                        finish();
                        e.printStackTrace();
                }
			}
		}
	}
}
