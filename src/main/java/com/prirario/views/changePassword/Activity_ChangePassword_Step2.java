/*
 * Runs the second step of a password change, where the user types a new password twice and it is
 * sent to the server. Both fields share one watcher, which enables the button only when both
 * lengths are from 5 to 80 and the texts are equal. A click runs CheckConnectionTask, which probes
 * the server off the UI thread and, on HTTP 200, starts ChangePasswordTask. That task sends the
 * new password with the stored username, token, token time, action code "2" and the device
 * country. On a reply whose "error" is "0" it shows success and keeps the controls locked, and on
 * any other value it shows an error and unlocks them.
 */
package com.prirario.views.changePassword;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirario.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import services.ChangePasswordApi;
import app.request.LoginDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ChangePassword_Step2 extends Activity implements TextWatcher {
	private static String errorKey = "error";
	
	/**
	 * A new task is created on each click because an AsyncTask instance can be executed only once.
	 */
	public void NetAsync(View view){
		new CheckConnectionTask().execute();
	}
	TextView alertText;
	ProgressBar progressBar;
	EditText newPasswordField;
	EditText confirmPasswordField;
	Button changeButton;
	/**
	 * Region part of the default locale, or empty, passed unchanged to the API call.
	 */
	String countryCode;
	
	@Override
	public void onBackPressed() {
		finish();
		// overridePendingTransition must follow finish directly to replace the default exit
		// animation.
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepassword_step2);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.setStatusBarColor(Color.parseColor("#11AA65"));
	    }
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		countryCode = Locale.getDefault().getCountry();
		
		newPasswordField = findViewById(R.id.newpass);
		// Both fields register this activity, so an edit in either one re-runs the whole check in
		// afterTextChanged.
		newPasswordField.addTextChangedListener(this);
		confirmPasswordField = findViewById(R.id.newpass2);
		confirmPasswordField.addTextChangedListener(this);
		
		alertText = findViewById(R.id.alertpass);
		
		changeButton = findViewById(R.id.btchangepass);
		// Starts disabled because both fields start empty, and only afterTextChanged can enable
		// it.
		changeButton.setEnabled(false);
		changeButton.setTextColor(Color.parseColor("#80000000"));
		
		progressBar = findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);
		
		changeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				NetAsync(v);
			}
		});
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}  
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	// Check that both passwords have an accepted length and match at each key stroke
	@Override
	public void afterTextChanged(Editable s) {
		// Both fields are read again because the Editable passed in may belong to either one.
		String pass1 = newPasswordField.getText().toString();
		String pass2 = confirmPasswordField.getText().toString();
		
		int len = newPasswordField.getText().toString().length();
		int len2 = confirmPasswordField.getText().toString().length();
		
		// Example: "abcde" with "abcd" fails here on the second length, so no mismatch error is
		// shown yet.
		if((len < 5) || (len > 80) || (len2 < 5) || (len2 > 80)) {
			changeButton.setEnabled(false);
			changeButton.setTextColor(Color.parseColor("#80000000"));
		}
		else{
			// Example: "abcde" with "abcdf" passes the length check but differs, so the button
			// stays off and the confirmation field shows the error.
			if(!pass1.equals(pass2)) {
				changeButton.setEnabled(false);
				changeButton.setTextColor(Color.parseColor("#80000000"));
				
				confirmPasswordField.setError(getString(R.string.password_not_match));
			}
			else {
				changeButton.setEnabled(true);
				changeButton.setTextColor(Color.parseColor("#000000"));
			}
		}
	}

	// Check network availability
	private class CheckConnectionTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			changeButton.setEnabled(false);
			// Both fields sit in the same window, so each hide call acts on the one soft keyboard.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(newPasswordField.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);
			newPasswordField.setEnabled(false);
			confirmPasswordField.setEnabled(false);
		}
		@Override
		protected Boolean doInBackground(String... args) {
			
			ConnectivityManager conMgr = (ConnectivityManager) Activity_ChangePassword_Step2.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
			// With no connected network the probe is skipped and false is returned.
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()){
				try {
					URL url = new URL("https://www.prirario.com");
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					// Connection waits are capped at 3 seconds, and an IOException falls through
					// to the final false.
					urlc.setConnectTimeout(3000);
					urlc.connect();
					
					// Only status 200 counts as reachable.
					if (urlc.getResponseCode() == 200) {
						urlc.disconnect();
						return true;
					} else {
						urlc.disconnect();
						return false;
					}
				} catch (MalformedURLException e1) {
				e1.printStackTrace();
				} catch (IOException e) {
				e.printStackTrace();
				}
			}
			return false;
			
		}
		
		@Override
		protected void onPostExecute(Boolean reachable) {
			// On success the controls stay locked until ChangePasswordTask.onPostExecute handles
			// them.
			if(reachable == true){
				new ChangePasswordTask().execute();
			} else{
				progressBar.setVisibility(View.INVISIBLE);
				changeButton.setEnabled(true);
				newPasswordField.setEnabled(true);
				confirmPasswordField.setEnabled(true);
				// The controls are unlocked so the user can try again once the connection returns.
				alertText.setText(R.string.no_connection);
			}
		}
	}

	// Send the new password
	private class ChangePasswordTask extends AsyncTask<String, String, JSONObject> {
		String token;
		String tokenTime;
		String newPassword;
		String email;
		String username;
		String actionCode;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread, so the field text and the session values are read before the
			// background call starts.
			LoginDatabase session = new LoginDatabase(getApplicationContext());
			HashMap<String, String> user = new HashMap<String, String>();
			user = session.getUser();
			
			// Only the first field is sent, because the confirmation field only gates the button.
			newPassword = newPasswordField.getText().toString();
			email = user.get("email");
			token = user.get("token");
			tokenTime = user.get("token_time");
			username = user.get("username");
			// Step 1 sends "1" through the same API call, so this value tells the two requests
			// apart.
			actionCode = "2";
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			ChangePasswordApi cpapi = new ChangePasswordApi();
			// Runs on the background thread with the values captured in onPreExecute.
			JSONObject jsonPass = cpapi.changePassword(username, token, tokenTime, newPassword, actionCode, countryCode);
			
			return jsonPass;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// The progress bar hides and the controls unlock first, whatever the result.
			progressBar.setVisibility(View.INVISIBLE);
			changeButton.setEnabled(true);
			newPasswordField.setEnabled(true);
			confirmPasswordField.setEnabled(true);
			
			try {
				// getString throws JSONException when "error" is absent. In that case, and for a null
				// reply, nothing below runs and the controls stay unlocked for another attempt.
				if(json != null && json.getString(errorKey) != null){
					alertText.setText("");
					// On "0" the controls lock again so the same change cannot be sent twice.
					// Any other value unlocks them for another attempt.
					if(json.getString(errorKey).equals("0")){
						//Password changed
						changeButton.setEnabled(false);
						newPasswordField.setEnabled(false);
						confirmPasswordField.setEnabled(false);
						// No other screen is opened, so the success message stays until the user
						// leaves with back or up.
						alertText.setText(R.string.user_password_changed);
						alertText.setTextColor(getResources().getColor(R.color.crocodile_green));
					} else{
						changeButton.setEnabled(true);
						newPasswordField.setEnabled(true);
						confirmPasswordField.setEnabled(true);
						alertText.setText(R.string.error);
						alertText.setTextColor(getResources().getColor(R.color.error_red));
					}
				}
				
			} catch (JSONException e) {
				// A missing "error" key ends up here, and the alert text keeps whatever it showed
				// before.
				e.printStackTrace();
			}
		}
	}
}
