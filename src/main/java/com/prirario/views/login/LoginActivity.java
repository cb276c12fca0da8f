/*
 * Signs a user in. The email field is prefilled from the stored login record, and each edit of
 * either field re-checks both lengths to enable the login button. attemptLogin locks the form and
 * sends the credentials through UserApi with SDK level, app version code, language and the stored
 * push registration id; its listener reads the response's "error" code. Code "0" stores the
 * session and the email, then replaces this screen with MainActivity, while other codes show a
 * snackbar, dialog or toast. Each listener path unlocks the form again, and pending login requests
 * are cancelled when the activity is destroyed.
 */
package com.prirario.views.login;

import app.challenge.UserSession;

import app.request.LoginDatabase;

import api.UserApi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.request.RequestManager;
import app.request.SessionPrefs;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.views.resetPassword.ForgotPasswordActivity;
import com.prirario.views.signUp.SignUpActivity;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements TextWatcher {

    private static String ALERT_KEY = "alert";
    /**
     * Used only on a successful login, to remember the email that was signed in with.
     */
    private SessionPrefs sessionManager;
    private TextInputEditText emailField;
    private TextInputEditText passwordField;
    private MaterialButton loginButton;
    private MaterialButton signUpButton;
    private TextView forgotPasswordLink;
    private ProgressBar progressBar;
    /**
     * sdkVersion, versionCode and language are sent with each login; packageName builds the store
     * link offered when an update is required.
     */
    private int sdkVersion;
    private String packageName;
    private String versionCode;
    private String language;
    private String country;
    /**
     * Kept so the next attempt can dismiss a snackbar still showing from the previous one, since
     * they are shown with indefinite duration.
     */
    private Snackbar snackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        LoginDatabase database = new LoginDatabase(getApplicationContext());
        // Only the stored "email" entry is used, to prefill the field.
        HashMap<String, String> user = database.getUser();

        sessionManager = new SessionPrefs(getApplicationContext());

        sdkVersion = Build.VERSION.SDK_INT;
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();

        emailField = findViewById(R.id.emailInput);
        // The text is set before this activity is registered as watcher, so prefilling does not
        // run afterTextChanged and the login button stays disabled until the user edits a field.
        // When no email is stored, get returns null.
        emailField.setText(user.get("email"), TextView.BufferType.EDITABLE);
        // Both fields share this activity as their TextWatcher, so an edit in either one
        // re-validates both.
        emailField.addTextChangedListener(this);
        passwordField = findViewById(R.id.password_input);
        passwordField.addTextChangedListener(this);
        signUpButton = findViewById(R.id.signupButton);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setEnabled(false);
        forgotPasswordLink = findViewById(R.id.forgot_password_link);
        progressBar = findViewById(R.id.loading);
        progressBar.setVisibility(View.INVISIBLE);

        PackageManager manager = this.getPackageManager();
        try {
            // If the lookup throws, packageName and versionCode keep their null defaults and are
            // used as such later.
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            packageName = info.packageName;
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {

        }

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_second_activity, R.anim.slide_to_second_activity);
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_second_activity, R.anim.slide_to_second_activity);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are checked again here and the toast names whichever is blank; for
                // example, a filled email with an empty password gives "Password field empty".
                if (!(emailField.getText().toString().equals("")) &&
                        !(passwordField.getText().toString().equals(""))) {
                    attemptLogin();
                } else {
                    if (!(emailField.getText().toString().equals(""))) {
                        Toast.makeText(getApplicationContext(),"Password field empty", Toast.LENGTH_SHORT).show();
                    } else if (!(passwordField.getText().toString().equals(""))) {
                        Toast.makeText(getApplicationContext(),"Email field empty", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),"Email and Password field are empty", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void showSnackbar(int id) {
        // LENGTH_INDEFINITE keeps the message until it is dismissed, which attemptLogin does at
        // the start of the next attempt.
        snackbar = Snackbar.make(findViewById(android.R.id.content), id, Snackbar.LENGTH_INDEFINITE)
                .setTextColor(getResources().getColor(R.color.colorPrimaryText)).setBackgroundTint(getResources().getColor(R.color.exitColor));
        snackbar.show();
    }

    /**
     * Cancels every queued request tagged UserApi.loginTag, so a login response no longer reaches
     * this activity once it is destroyed.
     */
    private void cancelLoginRequests() {
        RequestManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll(UserApi.loginTag);
    }

    private void attemptLogin() {
        // Clears the result message of an earlier attempt before the new one starts.
        if (snackbar != null) {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
        // Every input and link is disabled while the request runs so no second login or navigation
        // starts; setLoginFormEnabled undoes exactly these steps.
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);
        signUpButton.setEnabled(false);
        forgotPasswordLink.setEnabled(false);
        // The keyboard is hidden for both fields, since either may hold focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        // Final because the anonymous listener reads it on success to save it as the logged-in
        // email.
        final String email = emailField.getText().toString();
        String pass = passwordField.getText().toString();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("firebase_regId", Context.MODE_PRIVATE);
        // The registration id is read from its own preferences file and falls back to "0" when
        // none has been stored.
        String regId = prefs.getString("regId", "0");
        UserApi.UserListener listener = new UserApi.UserListener() {
            @Override
            public void onError(String error) {
                Toast.makeText(getApplicationContext(), R.string.error_backend, Toast.LENGTH_LONG).show();
                setLoginFormEnabled();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // A body that is not a JSON object, or a missing alert field under codes 5 and
                    // 6, throws JSONException and ends up as a connection error.
                    JSONObject jsonObject = new JSONObject(response);
                    // A response whose "error" key is absent or JSON null matches no branch and
                    // only unlocks the form.
                    if (!jsonObject.isNull("error")) {
                        String errorTag = jsonObject.getString("error");
                        if(errorTag.equals("0")) {
                            // The whole response object is handed to UserSession, and the email
                            // saved is the one typed, not one taken from the response.
                            new UserSession(getApplicationContext()).saveUserFromJson(jsonObject);
                            sessionManager.saveLogin(email);
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // CLEAR_TOP removes any activities above an existing MainActivity in
                            // the task, and finish below keeps back from returning to the login
                            // screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.null_animation,R.anim.fade_out_first_activity);
                        } else if(errorTag.equals("1")) {
                            showSnackbar(R.string.error_email_unknown);
                        } else if(errorTag.equals("2")) {
                            showSnackbar(R.string.error_pass_short);
                        } else if(errorTag.equals("3")) {
                            showSnackbar(R.string.error_password_long);
                        } else if(errorTag.equals("4")) {
                            showSnackbar(R.string.error_incorrect_password);
                        } else if(errorTag.equals("5")) {
                            // Code 5 shows the server's own alert text in a dialog whose OK button
                            // only closes it.
                            if (jsonObject.getString(ALERT_KEY) != null) {
                                String alertMessage = jsonObject.getString(ALERT_KEY);
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setMessage(alertMessage);
                                builder.setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.show();
                            }
                        } else if (errorTag.equals("6")) {
                            // Code 6 reads the alert field but shows a fixed update message
                            // instead; its button opens the store listing for packageName through
                            // a market URI.
                            if (jsonObject.getString(ALERT_KEY) != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setMessage(R.string.error_version_needs_update);
                                builder.setPositiveButton(R.string.button_update, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id="+packageName));
                                        startActivity(intent);
                                    }
                                });
                                builder.show();
                            }
                        } else {
                            // Any other code, such as "7", falls back to the generic backend error
                            // toast.
                            Toast.makeText(getApplicationContext(), R.string.error_backend, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Runs after every parsed response, including code 0 right after finish, so
                    // the form is not left locked.
                    setLoginFormEnabled();
                } catch (JSONException e) {
                    // A parse failure is treated as a connectivity problem, so the user sees both
                    // a dialog and a lasting snackbar.
                    showConnectionError();
                    setLoginFormEnabled();
                }
            }
        };

        new UserApi(getApplicationContext())
                .login(listener, email, pass, sdkVersion, versionCode, language, regId);
    }

    // Re-enables the login form and hides the progress indicator
    private void setLoginFormEnabled() {
        // The login button is enabled here without re-running the length checks; they run again on
        // the next edit.
        progressBar.setVisibility(View.INVISIBLE);
        loginButton.setEnabled(true);
        signUpButton.setEnabled(true);
        forgotPasswordLink.setEnabled(true);
        emailField.setEnabled(true);
        passwordField.setEnabled(true);
    }

    // Shows the connection error as a dialog and as a snackbar
    private void showConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(R.string.error_no_internet_dialog);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
        // The snackbar is indefinite, so it stays after the dialog is closed until the next login
        // attempt dismisses it.
        showSnackbar(R.string.error_no_internet_dialog);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Email length is counted after trimming and must be 5 to 50; the password, untrimmed,
        // must be 8 to 80. The password is judged only once the email passes. For example, a
        // 12-character email with a 7-character password disables the button and shows the
        // password error, while a 3-character email shows only the email error.
        TextInputLayout emailLayout = (TextInputLayout) findViewById(R.id.email_holder);
        TextInputLayout passwordLayout = (TextInputLayout) findViewById(R.id.password_holder);
        int emailLength = emailField.getText().toString().trim().length();
        int passwordLength = passwordField.getText().toString().length();
        if (emailLength < 5 || emailLength > 50) {
            loginButton.setEnabled(false);
            emailLayout.setError(getString(R.string.error_email));
        } else {
            // setErrorEnabled(false) removes the error text and the space reserved for it.
            emailLayout.setErrorEnabled(false);
            if (passwordLength < 8 || passwordLength > 80) {
                loginButton.setEnabled(false);
                passwordLayout.setError(getString(R.string.error_password));
            } else {
                loginButton.setEnabled(true);
                passwordLayout.setErrorEnabled(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pending login requests are cancelled on destroy only, so an answer that comes while the
        // screen is paused still unlocks the form.
        super.onDestroy();
        cancelLoginRequests();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
