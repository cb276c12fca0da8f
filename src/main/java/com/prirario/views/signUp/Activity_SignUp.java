/*
 * Runs a two-step sign-up screen: a birthday fragment enforces a minimum age, then a form fragment
 * collects email, username and password and submits them. The activity hosts both fragments in one
 * container. It receives the birthday through OnBirthdaySavedListener and stores it, formatted, in
 * the static UserFormFragment.birthDate, which the form later sends. Submission first runs a
 * connectivity task; only if that succeeds does a second task call the registration API. That
 * result either opens Activity_SignUp_Finished or shows an error under the form. Pressing back
 * asks for confirmation before the sign-up is abandoned.
 */
package com.prirario.views.signUp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.prirario.R;
import com.prirario.views.web.Activity_Web;

import app.challenge.TextFormatter;
import app.challenge.UserSession;
import services.ChangePasswordApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnBirthdaySavedListener so that BirthdayFragment.onAttach can cast its host activity
 * to that interface.
 */
public class Activity_SignUp extends FragmentActivity implements OnBirthdaySavedListener {


    @Override
    public void onBackPressed() {
        // Yes closes the whole sign-up flow, whichever step is showing. No only dismisses the
        // dialog and leaves the current step untouched.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Activity_SignUp.this);
        // Setting Dialog Message
        alertDialog.setMessage(R.string.sign_up_message_cancel);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Activity_SignUp.this.finish();
                // Must come right after finish() to replace the default closing animation with a
                // slide down.
                Activity_SignUp.this.overridePendingTransition(R.anim.pull_in_up, R.anim.push_out_down);
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message;
        alertDialog.show();
    }


    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        // requestWindowFeature has to run before setContentView, otherwise the framework throws.
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        setContentView ( R.layout.activity_signup );


        // setStatusBarColor exists only from Lollipop on, and the flag is needed for the colour to
        // take effect.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = this.getWindow ();
            window.addFlags ( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.setStatusBarColor ( Color.parseColor ( "#14CB78" ) );
        }


        // The birthday step is shown first; the form replaces it only after the age check passes.
        // On recreation the fragment manager restores the current step itself.
        if ( savedInstanceState == null ) {
            FragmentTransaction transaction =  getSupportFragmentManager ().beginTransaction ();
            transaction.add ( R.id.fragment_container, new BirthdayFragment ( ) );
            transaction.commit ( );
        }
    }

    /**
     * First step: the user picks a birth date no later than today, and the flow advances only if
     * that date is at least minAge years before today.
     */
    public static class BirthdayFragment extends Fragment {
        /**
         * Initial picker position only; the picked value replaces it when Next is pressed.
         */
        Date selectedDate = new Date(2000, 4, 12, 0, 0, 0);
        Integer minAge = 13;
        /**
         * Captured once when the fragment is created; both the picker's maximum date and the age
         * cutoff use this same instant.
         */
        Date today = new Date();
        Button nextButton;
        DatePicker birthDatePicker;
        /**
         * Set in onAttach to the hosting activity, which must implement the interface.
         */
        OnBirthdaySavedListener listener;

        private TextView welcomeDescriptionTextView;


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            welcomeDescriptionTextView = (TextView) getView().findViewById(R.id.welcomeDescriptionTextView);
            welcomeDescriptionTextView.setText(TextFormatter.highlightHashtags(getContext(), getString(R.string.sign_up_message)));
            birthDatePicker = (DatePicker) getView().findViewById(R.id.birthDatePicker);
            nextButton = (Button) getView().findViewById(R.id.nextStep);

            // Stops the picker's inner fields from taking focus.
            birthDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

            // Dates after the captured today cannot be selected.
            birthDatePicker.setMaxDate(today.getTime());
            // The listener does nothing; the picked value is read straight from the picker when
            // Next is pressed.
            birthDatePicker.init(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDate(), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Cutoff is today's month and day with the year field reduced by minAge, at
                    // midnight. A birthday falling exactly on that day passes, because the
                    // comparison below accepts equality.
                    Date dateToCompare = new Date(today.getYear() - minAge, today.getMonth(), today.getDate());

                    // DatePicker months are 0-based like Date's, so only the year needs shifting,
                    // through toDateYear.
                    selectedDate = new Date(toDateYear(birthDatePicker.getYear()), birthDatePicker.getMonth(), birthDatePicker.getDayOfMonth(), 0, 0, 0);
                    if (selectedDate.compareTo(dateToCompare) <= 0) {
                        // The birthday must reach the activity before the form fragment exists,
                        // because the form sends the static value that onBirthdaySaved sets.
                        listener.onBirthdaySaved(selectedDate);
                        FragmentTransaction transaction =  getActivity().getSupportFragmentManager ().beginTransaction ();
                        transaction.replace ( R.id.fragment_container, new UserFormFragment ( ) );
                        transaction.commit ( );

                    } else {
                        // Too young: the whole sign-up activity closes, not just this step.
                        Toast.makeText(getActivity(), R.string.signUpTooYoungMessage, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }

                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_birthday, container, false);
        }

        public int toDateYear(int year) {
            // Date stores years as an offset from 1900, so a picked year of 2008 becomes 108.
            return year - 1900;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            try {
                // A host that does not implement the interface fails here with a message naming
                // that host.
                listener = (OnBirthdaySavedListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement OnBirthdaySavedListener");
            }
        }
    }

    /**
     * Second step, the account form. Register stays disabled until afterTextChanged finds all
     * three fields within their length ranges. A click runs the connectivity-then-register chain
     * in onRegisterClicked.
     */
    public static class UserFormFragment extends Fragment implements TextWatcher {

        private TextView welcomeDescriptionView;

        EditText usernameField;
        EditText passwordField;
        EditText emailField;
        Button registerButton;
        TextView errorText;
        ProgressBar progressBar;

        private String versionCode;
        private String sdkVersion;
        private String versionName;
        private String country;
        /**
         * Key read from the registration response and reused as the extra name that
         * Activity_SignUp_Finished reads.
         */
        private String checkVersionKey = "checkVersionApp";
        /**
         * Static, so every instance shares it. Activity_SignUp.onBirthdaySaved writes it as
         * yyyy-MM-dd, and it stays null if no birthday was saved in this process.
         */
        static String birthDate ;
        TextView cguLink;


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            welcomeDescriptionView = (TextView) getView().findViewById(R.id.welcomeDescriptionTextView);
            welcomeDescriptionView.setText(TextFormatter.highlightHashtags(getContext(), getString(R.string.sign_up_message)));

            cguLink = (TextView) getView().findViewById(R.id.cgu);
            // Country code of the device locale, sent along with the registration.
            country = Locale.getDefault().getCountry();

            usernameField = (EditText)getView().findViewById(R.id.uname);
            // The fragment itself watches all three fields, so an edit in any of them re-runs
            // afterTextChanged.
            usernameField.addTextChangedListener(this);

            emailField = (EditText)getView().findViewById(R.id.email);
            emailField.addTextChangedListener(this);

            passwordField = (EditText)getView().findViewById(R.id.pword);
            passwordField.addTextChangedListener(this);

            registerButton = (Button) getView().findViewById(R.id.register);
            registerButton.setEnabled(false);
            // Half-transparent text marks the button as disabled; afterTextChanged switches
            // between this colour and opaque black.
            registerButton.setTextColor(Color.parseColor("#80000000"));

            errorText = (TextView)getView().findViewById(R.id.register_error);
            progressBar = (ProgressBar) getView().findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.INVISIBLE);

            cguLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url_name = getResources().getString(R.string.cgu);
                    Intent i = new Intent(getActivity(), Activity_Web.class);
                    // Activity_Web receives the address under "url" and the title string under
                    // "url_name".
                    i.putExtra("url", "https://www.vendor-site.example/cgu/");
                    i.putExtra("url_name", url_name);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.pull_in_down, R.anim.push_out_up);
                }
            });


            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = null;
            try {
                // If the package lookup fails, versionCode and versionName stay null, and
                // versionCode is passed to register as null.
                info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                versionCode = String.valueOf(info.versionCode);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }


            // Build.VERSION.SDK is the API level as a string.
            sdkVersion = Build.VERSION.SDK;


            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRegisterClicked(v);
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_signup_form_user, container, false);
        }




        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Checks the fields in the order email, username, password, and stops at the first one
         * that fails. Only that field gets an error and the button is disabled; later fields are
         * not checked. Email and username are trimmed, the password is not. Example: a
         * 12-character email and a 2-character username give a username error and leave the
         * password untouched.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            String email = emailField.getText().toString().trim();
            int emailChars = email.length();
            String username = usernameField.getText().toString().trim();
            int usernameChars = username.length();
            int passwordChars = passwordField.getText().toString().length();
            // All three ranges are inclusive: email 5 to 50, username 3 to 20, password 8 to 80
            // characters.
            if (emailChars >= 5 && emailChars <= 50) {
                emailField.setError(null);
                if (usernameChars >= 3 && usernameChars <= 20) {
                    usernameField.setError(null);
                    if (passwordChars >= 8 && passwordChars <= 80) {
                        passwordField.setError(null);
                        registerButton.setEnabled(true);
                        registerButton.setTextColor(Color.parseColor("#000000"));
                    } else {
                        registerButton.setEnabled(false);
                        registerButton.setTextColor(Color.parseColor("#80000000"));
                        passwordField.setError(getString(R.string.password_min_length));
                    }
                } else {
                    registerButton.setEnabled(false);
                    registerButton.setTextColor(Color.parseColor("#80000000"));
                    usernameField.setError(getString(R.string.username_min_length));
                }
            } else {
                registerButton.setEnabled(false);
                registerButton.setTextColor(Color.parseColor("#80000000"));
                emailField.setError(getString(R.string.registration_email_error));
            }
        }

        /**
         * Defines two local tasks but starts only ConnectivityCheckTask. That task starts
         * RegisterTask itself once the server answers, so registration runs only after a
         * successful probe.
         */
        public void onRegisterClicked(View view){

            // Input text and the application context are captured in onPreExecute on the UI
            // thread and only read here in the background.
            class RegisterTask extends AsyncTask<String, Void, JSONObject> {

                String email;
                String username;
                String password;
                Context context;

                @Override
                protected JSONObject doInBackground(String... params) {
                    JSONObject json;

                    ChangePasswordApi registerApi = new ChangePasswordApi();
                    // sdkVersion, versionCode and country come from onActivityCreated; birthDate
                    // comes from the static field.
                    json = registerApi.register(email, username, password, sdkVersion, versionCode, country, birthDate);
                    if (json != null) {
                        try {
                            // getString throws JSONException when a key is missing. The exception
                            // is only printed, and json is still returned, so onPostExecute
                            // receives the same object.
                            if (json.getString("error") != null) {
                                String errorID = json.getString("error");
                                if (errorID.equals("0")) {
                                    // The session is stored here, off the UI thread, only when the
                                    // error code is "0" and the version flag is "1".
                                    if (json.getString(checkVersionKey).equals("1") ) {
                                        UserSession session = new UserSession(context);
                                        session.saveUserFromJson(json);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return json;
                }

                @Override
                protected void onPostExecute(final JSONObject json) {
                    // A fragment that left its activity (rotation, back) has no screen to show it on.
                    if (!isAdded()) return;

                    // Controls are re-enabled for every outcome, success included, before the
                    // result is inspected.
                    registerButton.setEnabled(true);
                    emailField.setEnabled(true);
                    usernameField.setEnabled(true);
                    passwordField.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    try {
                        if (json != null) {
                            if (json.getString("error") != null) {
                                String errorID = json.getString("error");
                                errorText.setText("");
                                // Codes "1" to "5" each show their own message in red. Any other
                                // code leaves the error text empty and shows nothing.
                                switch (errorID) {
                                    case "0":
                                        errorText.setText("");
                                        Intent intent = new Intent(getActivity(), Activity_SignUp_Finished.class);
                                        // With flag "1" the finished screen gets the email to log
                                        // in with. Otherwise it gets an empty email, and that
                                        // screen shows its update message instead.
                                        if (json.getString(checkVersionKey).equals("1")) {intent.putExtra(checkVersionKey, "1");
                                            intent.putExtra("email", email);
                                        } else {
                                            intent.putExtra(checkVersionKey, "0");
                                            intent.putExtra("email", "");
                                        }
                                        // If another instance of the target activity is already in
                                        // the task, the activities above it are cleared.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                        break;
                                    case "1":
                                        errorText.setText(R.string.error);
                                        errorText.setTextColor(getResources().getColor(R.color.error_red));

                                        break;
                                    case "2":
                                        errorText.setText(R.string.registration_taken_email);
                                        errorText.setTextColor(getResources().getColor(R.color.error_red));

                                        break;
                                    case "3":
                                        errorText.setText(R.string.registration_taken_username);
                                        errorText.setTextColor(getResources().getColor(R.color.error_red));

                                        break;
                                    case "4":
                                        errorText.setText(R.string.registration_email_error);
                                        errorText.setTextColor(getResources().getColor(R.color.error_red));

                                        break;
                                    case "5":
                                        errorText.setText(R.string.sign_up_username_error);
                                        errorText.setTextColor(getResources().getColor(R.color.error_red));

                                        break;
                                    default:
                                        break;
                                }
                            } else errorText.setText(R.string.error);
                        } else {
                            // A null result is treated as no connection. The dialog is posted to
                            // the main looper's queue, and its Retry button only closes it without
                            // resubmitting.
                            Handler mainHandler = new Handler(Looper.getMainLooper());

                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                                    dialog.setMessage(R.string.no_connection);
                                    dialog.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    dialog.show();
                                }
                            };
                            mainHandler.post(runnable);



                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    errorText.setText("");
                    // The two fields are looked up again from the current view before their text
                    // is read.
                    usernameField = (EditText)getView().findViewById(R.id.uname);
                    passwordField = (EditText)getView().findViewById(R.id.pword);
                    email = emailField.getText().toString();
                    username = usernameField.getText().toString();
                    password = passwordField.getText().toString();
                    // The application context is kept for UserSession in doInBackground instead of
                    // the activity itself.
                    context = getActivity().getApplicationContext();
                }
            }

            class ConnectivityCheckTask extends AsyncTask<String, String, Boolean> {

                @Override
                protected Boolean doInBackground(String... urls) {

                    // Two checks: a connected active network, then a request to the site that must
                    // answer HTTP 200 within the 3-second connect timeout. Anything else,
                    // exceptions included, yields false.
                    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                    if (networkInfo != null && networkInfo.isConnected()) {
                        try {
                            URL url = new URL("https://www.vendor-site.example");
                            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                            urlc.setConnectTimeout(3000);
                            urlc.connect();

                            if (urlc.getResponseCode() == 200) {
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

                @Override
                protected void onPostExecute(Boolean result) {
                    // If the fragment is no longer added, the result is dropped and registration
                    // is not started.
                    if (!isAdded()) return;
                    if (result) {
                        // The controls stay disabled until RegisterTask.onPostExecute re-enables
                        // them.
                        new RegisterTask().execute();
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        errorText.setText(getString(R.string.no_connection));
                        registerButton.setEnabled(true);
                        emailField.setEnabled(true);
                        usernameField.setEnabled(true);
                        passwordField.setEnabled(true);

                    }

                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressBar.setVisibility(View.VISIBLE);
                    // Disables input and hides the keyboard for all three fields before any
                    // network work starts, so the values cannot change while they are submitted.
                    registerButton.setEnabled(false);
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                    emailField.setEnabled(false);
                    usernameField.setEnabled(false);
                    passwordField.setEnabled(false);
                }


            }

            ConnectivityCheckTask connectivityCheck = new ConnectivityCheckTask();
            connectivityCheck.execute();
        }

    }

    @Override
    public void onBirthdaySaved(Date date) {
        // Formats with the default locale into the static field that the form fragment sends when
        // registering.
        UserFormFragment.birthDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
