package com.prirario;

import app.challenge.UserSession;

import app.request.UserApi;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user request a verification email: a network and server reachability check runs first,
 * then the request is sent with the stored session values.
 */
public class Activity_VerifEmail extends Activity {
  // UI variables
  Button verifyButton;
  ProgressBar progressBar;
  String countryCode;
  TextView statusText;
  TextView emailText;
  // this will hold user information
  private UserSession session;
  private String userEmail, username, sessionToken, tokenTime;

  /**
   * The button is disabled in onPreExecute before this returns, so a second press cannot start
   * another check while one runs.
   */
  public void NetAsync(View view) {
    new ConnectivityCheckTask().execute();
  }

  // Close the screen with a slide animation
  @Override
  public void onBackPressed() {
    finish();
    // set Transition
    // Activity wipe to bottom
    overridePendingTransition(R.anim.slide_top_in,
            R.anim.slide_bottom_out);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_verif_email);

    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(Color.parseColor("#11AA65"));

    //setting title and back button on the action bar
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(false);

    // Country of the default locale
    countryCode = Locale.getDefault().getCountry();

    // UI
    statusText = (TextView) findViewById(R.id.responseText);
    emailText = (TextView) findViewById(R.id.emailText);

    session = new UserSession(getApplicationContext());

    // initialize strings
    userEmail = session.getEmail();
    username = session.getUsername();
    sessionToken = session.getToken();
    tokenTime = session.getTokenTime();

    // Draw the user's email on screen
    emailText.setText(userEmail);

    // button init
    verifyButton = (Button) findViewById(R.id.verifyButton);

    // progress bar
    progressBar = (ProgressBar) findViewById(R.id.progressBar);
    // Hidden until a check starts; it stays visible across both tasks and is hidden when either
    // ends the flow.
    progressBar.setVisibility(View.INVISIBLE); // make it invisible

    verifyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        NetAsync(view);
      }
    });
  }

  //Back button on the action bar
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        // Same exit animation as onBackPressed.
        finish();
        overridePendingTransition(R.anim.slide_top_in,
                R.anim.slide_bottom_out);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Async Process which will check if there is active connection
   */
  private class ConnectivityCheckTask extends AsyncTask<String, String, Boolean> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      statusText.setText("");
      progressBar.setVisibility(View.VISIBLE);
      verifyButton.setEnabled(false);
    }

    /**
     * An active network may still lack Internet access, so a request to the server decides. Only a
     * 200 response counts, and any IOException, including a timeout, gives false.
     */
    @Override
    protected Boolean doInBackground(String... args) {
      // check If there's an active network
      // An active network is guaranteed to be capable of some form of connectivity;
      // this does not mean it is connected to the Internet.
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();

      if (netInfo != null && netInfo.isConnected()) {
        // Connect to our server url
        try {
          URL url = new URL("https://www.vendor.example");
          HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
          // Limits only the connect phase; an unreachable host fails after 3000 ms.
          urlc.setConnectTimeout(3000);          // 3 s.
          urlc.connect();

          if (urlc.getResponseCode() == 200) {        // 200 = "OK" code (http connection is fine).
            return true;
          }
        } catch (MalformedURLException e1) {
          e1.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      return false;
    }

    /**
     * On false the button is re-enabled for a retry; on true the progress bar is left visible for
     * the send task.
     */
    @Override
    protected void onPostExecute(Boolean connected) {
      if (connected) {
        // Start the async task for the verification request
        new SendVerificationTask().execute();
      } else {
        // disable the progress bar, show message and enable button again
        progressBar.setVisibility(View.INVISIBLE);
        verifyButton.setEnabled(true);
        statusText.setText(R.string.status_no_internet);
      }
    }
  }


  /**
   * Async Task that requests the verification email and shows the resulting message from
   * the server
   */

  private class SendVerificationTask extends AsyncTask<String, String, JSONObject> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... args) {
      // Instantiate the user manager
      UserApi userManager = new UserApi();

      // Runs off the main thread; the returned object is handled in onPostExecute.
      return userManager.verifyEmail(username, sessionToken, tokenTime, countryCode);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
      progressBar.setVisibility(View.INVISIBLE);

      try {
        // check for the server response
        if (json.getString("error") != null) {
          // clean previous status text
          statusText.setText("");
          String res = json.getString("error");

          // if json error is 0, the verification email was sent
          if (res.equals("0")) {
            // Left disabled after a successful send so the email is not requested again from this
            // screen; any other error value re-enables it for a retry.
            verifyButton.setEnabled(false);
            statusText.setText(R.string.email_verification_sent_status);
            statusText.setTextColor(
                    getResources().getColor(R.color.green_dark)
            );
          } else { // if is not 0
            verifyButton.setEnabled(true);
            statusText.setText(R.string.verification_error_status);
            statusText.setTextColor(
                    getResources().getColor(R.color.red_dark)
            );
          }
        }

      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
