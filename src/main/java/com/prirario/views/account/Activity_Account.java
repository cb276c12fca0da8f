/*
 * Shows the signed-in user's name and e-mail from UserSession, with three rows that open the
 * change-password, change-e-mail and e-mail verification screens using a forward slide. onCreate
 * starts VerifStatusTask, which asks ChangePasswordApi for the verification status on a worker
 * thread and posts the result to the main thread to show or hide the verification row. onResume
 * reloads the cached user so that an e-mail saved by the change-e-mail flow appears on return.
 * onDestroy cancels the status task.
 */
package com.prirario.views.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.Activity_VerifEmail;
import com.prirario.R;
import com.prirario.views.changePassword.Activity_ChangePassword;

import app.challenge.ConnectionChecker;
import app.challenge.UserSession;

import services.ChangePasswordApi;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Account extends Activity {

    /**
     * Created inside the background task rather than in onCreate, so it stays null until
     * VerifStatusTask starts running.
     */
    private ConnectionChecker networkCheck;
    private UserSession session;
    /**
     * Kept so that onDestroy can cancel the single status request started in onCreate.
     */
    private VerifStatusTask verifStatusTask;


    private TextView emailView;
    private TextView usernameView;

    LinearLayout changePasswordLayout;
    LinearLayout emailLayout;
    LinearLayout verifEmailLayout;



    @Override
    public void onBackPressed() {
        // overridePendingTransition must follow finish directly so the reverse slide (in from the
        // left, out to the right) replaces the default exit animation; the Up button uses the same
        // pair.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Must exist before the name and e-mail fields are filled below and before the task reads
        // its credentials.
        session = new UserSession(getApplicationContext());

        changePasswordLayout = findViewById(R.id.changepwd_layout);
        emailLayout = findViewById(R.id.user_email_layout);
        verifEmailLayout = findViewById(R.id.verifEmail_layout);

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

        usernameView = findViewById(R.id.username);
        usernameView.setText(session.getUsername());

        emailView = findViewById(R.id.email);
        emailView.setText(session.getEmail());


        // Each row opens its screen through the application context, then slides forward (in from
        // the right, out to the left), the mirror of the back animation.
        changePasswordLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Activity_Account.this.getApplicationContext(), Activity_ChangePassword.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }

        });

        emailLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Activity_Account.this.getApplicationContext(), Activity_ChangeEmail.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }

        });

        verifEmailLayout.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Intent i = new Intent(Activity_Account.this.getApplicationContext(), Activity_VerifEmail.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }

        });


        // Started once per creation. Only this task changes the verification row, so the row keeps
        // its layout default until a response arrives.
        verifStatusTask = new VerifStatusTask();
        verifStatusTask.execute();

    }

    @Override
    public void onDestroy() { //In case of cancel while connecting.

        // cancel(true) interrupts the worker if the request is still running. The task reference
        // is set in onCreate.
        verifStatusTask.cancel(true);
        super.onDestroy();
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

    @Override
    public void onResume() {
        // onResume runs after onCreate and again on each return from a child screen. Reloading
        // from the cache picks up an address stored by step two's saveEmail, which the value set
        // in onCreate would miss. Only the e-mail is refreshed, not the username.
        session.loadUserFromCache();
        String newEmail = session.getEmail();
        emailView.setText(newEmail);

        super.onResume();
    }



    /**
     * Runs the status request off the main thread. Each view change is posted to the main looper
     * because doInBackground cannot touch views, and onPostExecute does nothing.
     */
    private class VerifStatusTask extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... params) {

            networkCheck = new ConnectionChecker(getApplicationContext());

            final Handler handler;

            // With no connection, nothing is requested and no message is shown.
            if ( networkCheck.isConnected() ) {
                ChangePasswordApi api = new ChangePasswordApi();
                // The session's credentials are read on the worker thread. A null reply is handled
                // below as a failed request.
                JSONObject json = api.fetchVerifStatus(session.getUsername(), session.getToken(), session.getTokenTime() );

                try {

                    if (json != null) {


                        // A missing or JSON-null "error" field leaves the row as it is.
                        if (!json.isNull("error")) {

                            final String state = json.getString("error");


                            // Only "0" and "2" change anything: "0" hides the row and keeps its
                            // space, because INVISIBLE is used rather than GONE, and "2" shows it.
                            // Any other code is ignored.
                            if (state.equals("0")) {


                                handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        verifEmailLayout.setVisibility(View.INVISIBLE);

                                    }
                                });


                            } else if (state.equals("2")) {


                                handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        verifEmailLayout.setVisibility(View.VISIBLE);

                                    }
                                });

                            }

                        }

                    } else {

                        // A null reply is reported with a long toast, unlike the no-connection
                        // case above, which stays silent.
                        handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(getApplicationContext(), R.string.no_connection_toast, Toast.LENGTH_LONG).show();

                            }
                        });

                    }
                } catch (JSONException e) {
                    // Parse errors are only logged, and the row keeps its current visibility.
                    e.printStackTrace();
                }


            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Void theVoid) {

        }

    }

}
