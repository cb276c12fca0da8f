/*
 * Second step of changing the e-mail: the user enters the new address, and the send button is
 * enabled only for 5 to 80 characters. A tap runs ConnectionCheckTask, which locks the form and
 * probes a fixed URL. On success, EmailConfirmTask sends the address to
 * ChangePasswordApi.requestEmailChange as request type "2" with credentials from UserSession. On
 * status "0" the address returned by the server is saved to the session and the form stays locked
 * with a confirmation message; Activity_Account shows the saved address when it resumes.
 */
package com.prirario.views.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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

import app.challenge.UserSession;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import services.ChangePasswordApi;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ChangeEmail_Step2 extends Activity implements TextWatcher {

    EditText newEmailField;
    Button   sendButton;
    ProgressBar progressBar;

    TextView alertView;

    String   country;

    /**
     * Key of the confirmed address in the server reply. The saved value is taken from the reply,
     * not from the field.
     */
    private static String emailKey = "email";



    /**
     * Same rule as the password step: a four-character entry is refused and a five-character one
     * accepted. Only the length is checked, not the form of the address.
     */
    @Override
    public void afterTextChanged(Editable s) {

        String value = newEmailField.getText().toString();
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
        setContentView(R.layout.activity_change_email);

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

        newEmailField = findViewById(R.id.new_email);
        newEmailField.addTextChangedListener(this);

        alertView = findViewById(R.id.chgEmailAlert);

        sendButton = findViewById(R.id.button_sendNewEmail);
        // Disabled until the first edit, because an empty field fails the length check.
        sendButton.setEnabled(false);
        sendButton.setTextColor(Color.parseColor("#80000000"));

        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(ProgressBar.INVISIBLE);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Creates a fresh ConnectionCheckTask on each tap, because an AsyncTask instance runs only
     * once.
     */
    public void NetAsync(View view) {

        ConnectionCheckTask connectionTask = new ConnectionCheckTask();
        connectionTask.execute();
    }


    // Connection detector class
    private class ConnectionCheckTask extends AsyncTask<String, String, Boolean> {


        /**
         * True only with a connected active network and an HTTP 200 from the fixed URL within the
         * 3000 ms connect timeout. Any IOException or other status gives false, and then no change
         * request is sent.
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
            // On success the form stays locked with the progress bar visible until
            // EmailConfirmTask finishes.
            if (result) {
                new EmailConfirmTask().execute();

            } else {

                // ################ Resetting progress bar ################

                progressBar.setVisibility(ProgressBar.INVISIBLE);
                // With no connection the form is unlocked and a message shown, so the same address
                // can be resent.
                sendButton.setEnabled(true);
                newEmailField.setEnabled(true);
                alertView.setText(R.string.no_connection);
            }
            return;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the check. It clears the alert, shows progress,
            // disables the button, hides the keyboard and locks the field.
            alertView.setText("");
            progressBar.setVisibility(ProgressBar.VISIBLE);
            sendButton.setEnabled(false);

            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(newEmailField.getWindowToken(),  0);
            newEmailField.setEnabled(false);

        }
    }

    private class EmailConfirmTask extends AsyncTask<String, String, JSONObject> {

        /**
         * Set on the main thread in onPreExecute and read afterwards by doInBackground.
         */
        String typedText, token, tokenTime,  requestType, username;

        @Override
        protected JSONObject doInBackground(String... params) {

            ChangePasswordApi api = new ChangePasswordApi();
            // Here the password slot is empty and the typed address goes in the new-e-mail slot.
            return api.requestEmailChange(username, token, tokenTime, "", typedText, requestType, country);
        }

        /**
         * Unlike step one, the token comes from UserSession rather than LoginDatabase.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            UserSession session = new UserSession(getApplicationContext());

            // The address is read here because doInBackground runs off the main thread and must
            // not read views.
            typedText = newEmailField.getText().toString();
            token = session.getToken();
            tokenTime = session.getTokenTime();
            username = session.getUsername();
            requestType = "2";
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            // The form is unlocked first; only the "0" branch locks it again.
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            sendButton.setEnabled(true);
            newEmailField.setEnabled(true);

            try {
                // A null reply leaves the alert empty and the form editable, with no message. A
                // reply without "error", or a "0" reply without "email", throws JSONException,
                // which is only logged.
                if (json != null && json.getString("error") != null) {
                    alertView.setText("");
                    if (json.getString("error").equals("0")) {
                        // The session keeps the address echoed by the server, and Activity_Account
                        // reloads it in onResume.
                        String newEmail = json.getString(emailKey);
                        UserSession session = new UserSession(getApplicationContext());
                        session.saveEmail(newEmail);

                        // Locked so the confirmation stays on screen and the request is not
                        // resent; the user leaves with Back or Up.
                        newEmailField.setEnabled(false);
                        sendButton.setEnabled(false);

                        alertView.setText(R.string.change_email_message);
                        alertView.setTextColor(getResources().getColor(R.color.crocodile_green));
                    } else {
                        // Any status other than "0" shows the generic error in red and leaves the
                        // form editable.
                        alertView.setText(R.string.error);
                        alertView.setTextColor(getResources().getColor(R.color.error_red));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

    }

}
