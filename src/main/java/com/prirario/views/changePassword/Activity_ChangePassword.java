/*
 * Runs the first step of a password change, in which the user types the current password and the
 * server checks it. Typing enables the button only for lengths from 5 to 80. A click runs
 * CheckConnectionTask, which probes the server off the UI thread and, only on HTTP 200, starts
 * ChangePasswordTask. That task sends the password with the stored session values, action code "1"
 * and the device country. A reply whose "error" is "0" opens Activity_ChangePassword_Step2 and
 * closes this screen. Both tasks share the activity's views, locking them while a request runs and
 * unlocking them when it ends.
 */
package com.prirario.views.changePassword;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.Toast;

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

public class Activity_ChangePassword extends Activity implements TextWatcher {
	/**
	 * Key read from the server's JSON reply in ChangePasswordTask.onPostExecute.
	 */
	private static String errorKey = "error";
	/**
	 * A new task is created on each click because an AsyncTask instance can be executed only once.
	 */
	public void NetAsync(View view){
		new CheckConnectionTask().execute();
	}
	TextView alertText;
	ProgressBar progressBar;
	EditText passwordField;
	Button changeButton;
	/**
	 * Region part of the default locale, such as "US", or empty if the locale has none; it is sent
	 * with the request.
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
		setContentView(R.layout.activity_changepassword);
		
		// setStatusBarColor exists only from API 21, and the flag is needed for the window to draw
		// the colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.setStatusBarColor(Color.parseColor("#11AA65"));
	    }
		
		ActionBar actionBar = getActionBar();
		// The up arrow is handled in onOptionsItemSelected as android.R.id.home, with the same
		// exit as back.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		
		countryCode = Locale.getDefault().getCountry();
		
		passwordField = findViewById(R.id.password);
		passwordField.addTextChangedListener(this);
		
		alertText = findViewById(R.id.alertpass);
		
		changeButton = findViewById(R.id.btchangepass);
		// Starts disabled because the field starts empty, and afterTextChanged is the only place
		// that enables it.
		changeButton.setEnabled(false);
		changeButton.setTextColor(Color.parseColor("#80000000"));
		
		progressBar = findViewById(R.id.progressBar1);
		// INVISIBLE keeps the bar's layout space, so the screen does not shift when it appears.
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

	// Check that the password length is accepted at each key stroke
	@Override
	public void afterTextChanged(Editable s) {
		int len = passwordField.getText().toString().length();
		
		// Examples: 4 characters disable the button, 5 and 80 enable it, and 81 disable it again.
		if((len < 5) || (len > 80)){
			changeButton.setEnabled(false);
			changeButton.setTextColor(Color.parseColor("#80000000"));
		}
		else{
			changeButton.setEnabled(true);
			changeButton.setTextColor(Color.parseColor("#000000"));
		}
	}
	
	// Check network availability
	private class CheckConnectionTask extends AsyncTask<String, String, Boolean> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Clears the last message, then locks the button and field so the submitted text
			// cannot change and a second chain cannot start.
			alertText.setText("");
			progressBar.setVisibility(View.VISIBLE);
			changeButton.setEnabled(false);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
			passwordField.setEnabled(false);
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			
			ConnectivityManager conMgr = (ConnectivityManager) Activity_ChangePassword.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
			// With no connected network the probe is skipped and false is returned.
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()){
				try {
					URL url = new URL("https://www.prirario.com");
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					// Connection waits are capped at 3 seconds, and any IOException falls through
					// to the final false.
					urlc.setConnectTimeout(3000);
					urlc.connect();
					
					// Only status 200 counts as reachable, and every other code gives false.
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
			// On success the controls stay locked, and ChangePasswordTask.onPostExecute unlocks
			// them.
			if(reachable == true){
				new ChangePasswordTask().execute();
			} else{
				progressBar.setVisibility(View.INVISIBLE);
				changeButton.setEnabled(true);
				passwordField.setEnabled(true);
				alertText.setText(R.string.no_connection);
			}
		}
	}

	// Verify the current password
	private class ChangePasswordTask extends AsyncTask<String, String, JSONObject> {
		String token;
		String tokenTime;
		String password;
		String username;
		String actionCode;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, so the field text and the session values are
			// read here before the background call.
			LoginDatabase session = new LoginDatabase(getApplicationContext());
			HashMap<String, String> user = new HashMap<String, String>();
			user = session.getUser();
			
			password = passwordField.getText().toString();
			token = user.get("token");
			tokenTime = user.get("token_time");
			username = user.get("username");
			// Step 2 sends "2" through the same API call, so this value tells the two requests
			// apart.
			actionCode = "1";
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			ChangePasswordApi cpapi = new ChangePasswordApi();
			// Runs on the background thread, and a null result reaches onPostExecute as the
			// connection-failure toast.
			JSONObject jsonPass = cpapi.changePassword(username, token, tokenTime, password, actionCode, countryCode);
			
			return jsonPass;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// Unlocks the controls first, so every outcome below leaves them usable, apart from
			// the navigation on "0".
			progressBar.setVisibility(View.INVISIBLE);
			changeButton.setEnabled(true);
			passwordField.setEnabled(true);
			
			try {
				if (json != null){
					if(json.getString(errorKey) != null){
						alertText.setText("");
						String error = json.getString(errorKey);
						if(error.equals("0")){
							//Password ok
							alertText.setText(R.string.loading);
							alertText.setTextColor(getResources().getColor(R.color.crocodile_green));
							Intent changeAuthActivity = new Intent(getApplicationContext(),
									Activity_ChangePassword_Step2.class);
							startActivity(changeAuthActivity);
							// Finishing this screen means back from step 2 does not return here.
							finish();
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
						} else if(error.equals("1")){
							alertText.setText(R.string.password_wrong);
							alertText.setTextColor(getResources().getColor(R.color.error_red));
						} else{
							alertText.setText(R.string.error);
							alertText.setTextColor(getResources().getColor(R.color.error_red));
						}
					}
				} else{
					// A null reply shows a long toast and leaves the alert text empty.
					Handler handler = new Handler( Looper.getMainLooper() );
						handler.post( new Runnable(){
							public void run(){
								Toast.makeText(getApplicationContext(), R.string.no_connection_toast, Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (JSONException e) {
				// A reply without "error" throws here before any message is set, so the alert
				// stays as CheckConnectionTask cleared it.
				e.printStackTrace();
			}
		}
	}
}
