/*
 * First step of changing the e-mail: the user retypes the password, and the send button is enabled
 * only while its length is between 5 and 80. A tap runs ConnectionCheckTask, which locks the form
 * and probes a fixed URL. Only on success does it start EmailChangeTask, which reads the stored
 * session, sends the password to ChangePasswordApi.requestEmailChange as request type "1", and on
 * status "0" opens Activity_ChangeEmail_Step2 and finishes. Progress bar, button and field stay
 * locked across both tasks and are released when either ends without success.
 */
package com.prirario.views.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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

import app.request.LoginDatabase;
import services.ChangePasswordApi;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ChangeEmail extends Activity implements TextWatcher {

    /**
     * Holds the current password. The layout inflated in onCreate is the change-password screen's.
     */
    EditText passwordField;
    Button   sendButton;
    ProgressBar progressBar;

    TextView alertView;

    /**
     * Country code of the default locale, captured once in onCreate and sent with the request.
     */
    String   country;

    /**
     * Key of the server's status code in the JSON reply.
     */
    private static String errorKey = "error";


    /**
     * Enables sending for 5 to 80 characters inclusive. Four characters keep the button disabled
     * with its text at partial alpha, five enable it with solid black text, and 81 disable it
     * again. It reads the field rather than s, which holds the same text because this activity
     * listens only to that field.
     */
    @Override
    public void afterTextChanged(Editable s) {

        String value = passwordField.getText().toString();
        int length = value.length();

        if((length >= 5) && (length<=80)) {
            sendButton.setEnabled(true);
            sendButton.setTextColor(Color.parseColor("#000000"));
        } else {
            sendButton.setEnabled(false);
            sendButton.setTextColor(Color.parseColor("#80000000"));

        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The change-password layout supplies the password field, alert text, button and progress
        // bar looked up below.
        setContentView(R.layout.activity_changepassword);

        //changement couleur barre système
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#11AA65"));
        }

        //activation du support pour le fragment de retour en arrière
        final android.app.ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);



        country  = Locale.getDefault().getCountry();

        passwordField = findViewById(R.id.password);
        passwordField.addTextChangedListener(this);

        alertView = findViewById(R.id.alertpass);

        sendButton = findViewById(R.id.btchangepass);
        // Starts disabled because afterTextChanged has not yet run for the empty field.
        sendButton.setEnabled(false);
        sendButton.setTextColor(Color.parseColor("#80000000"));

        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(ProgressBar.INVISIBLE);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new connection check. The task's onPreExecute disables the
                // button, which blocks further taps until a result arrives.
                NetAsync(v);
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a fresh ConnectionCheckTask on each call, because an AsyncTask instance can be
     * executed only once.
     */
    public void NetAsync(View view) {

        ConnectionCheckTask connectionTask = new ConnectionCheckTask();
        connectionTask.execute();
    }


    // Connection detector class
    private class ConnectionCheckTask extends AsyncTask<String, String, Boolean> {


        /**
         * Returns true only when an active network reports connected and the fixed URL answers
         * with HTTP 200. The connect timeout is 3000 ms. Any IOException, redirect or other status
         * yields false.
         */
        @Override
        protected Boolean doInBackground(String... f_url) {
            Boolean response = false;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    URL url = new URL("https://www.service.example");
                    HttpURLConnection urlc = (HttpURLConnection) url
                            .openConnection();
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    if (urlc.getResponseCode() == 200) {
                        response = true;
                    }
                    urlc.disconnect();
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return response;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the progress bar stays visible and the controls stay disabled, because
            // EmailChangeTask resets them in its own onPostExecute.
            if (result) {
                new EmailChangeTask().execute();

            } else {

                // ################ Resetting progress bar ################

                progressBar.setVisibility(ProgressBar.INVISIBLE);
                // The button is re-enabled even though the text has not changed, so the user can
                // retry with the same password.
                sendButton.setEnabled(true);
                passwordField.setEnabled(true);
                alertView.setText(R.string.no_connection);
            }
            return;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the check. It clears an old message, shows progress,
            // blocks the button, hides the keyboard and locks the field so the password cannot
            // change while the request is pending.
            alertView.setText("");
            progressBar.setVisibility(ProgressBar.VISIBLE);
            sendButton.setEnabled(false);

            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(),  0);
            passwordField.setEnabled(false);

        }
    }

    private class EmailChangeTask extends AsyncTask<String, String, JSONObject> {

        /**
         * Filled in onPreExecute on the main thread, then read by doInBackground on the worker
         * thread.
         */
        String typedText, token, tokenTime,  requestType, username ;

        @Override
        protected JSONObject doInBackground(String... params) {

            ChangePasswordApi api = new ChangePasswordApi();
            // The password goes in the fourth argument and the new-e-mail slot is empty. Step two
            // reverses this with request type "2".
            return api.requestEmailChange(username, token, tokenTime, typedText, "", requestType, country);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Session values come from the login database map under the keys "token", "token_time"
            // and "username". A missing key gives null, which is passed to the request unchanged.
            LoginDatabase sessionStore = new LoginDatabase(getApplicationContext());
            HashMap<String, String> mySessionStored = new HashMap<String, String>();
            mySessionStored = sessionStore.getUser();

            typedText = passwordField.getText().toString();
            token = mySessionStored.get("token");
            tokenTime = mySessionStored.get("token_time");
            username  = mySessionStored.get("username");
            requestType = "1";
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            // Controls are restored first so that every outcome below starts from an editable
            // form; the "0" branch then locks it again.
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            sendButton.setEnabled(true);
            passwordField.setEnabled(true);

            try {

                if (json != null) {
                    // getString throws JSONException when the key is absent, so such a reply goes
                    // to the catch below and only the restored controls change.
                    if (json.getString(errorKey) != null) {
                        alertView.setText("");
                        String error = json.getString(errorKey);

                        // "0" locks the form, shows the loading text in green, opens step two and
                        // finishes this activity, so Back from step two does not return to the
                        // password screen. "1" shows the wrong-password message, and any other
                        // code shows the generic error, both in red.
                        if (error.equals("0")) {

                            sendButton.setEnabled(false);
                            passwordField.setEnabled(false);
                            alertView.setText(R.string.loading);
                            alertView.setTextColor(getResources().getColor(R.color.crocodile_green));

                            // Continue with the new e-mail step
                            Intent i = new Intent(getApplicationContext(), Activity_ChangeEmail_Step2.class);

                            startActivity(i);

                            finish();
                            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        } else if (error.equals("1")) {
                            alertView.setText(R.string.password_wrong);
                            alertView.setTextColor(getResources().getColor(R.color.error_red));
                        } else {
                            alertView.setText(R.string.error);
                            alertView.setTextColor(getResources().getColor(R.color.error_red));
                        }
                    }
                } else {

                    // A null reply shows a long toast posted through a Handler on the main looper,
                    // and the alert text is left as it was.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getApplicationContext(), R.string.no_connection_toast, Toast.LENGTH_LONG).show();

                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



}
