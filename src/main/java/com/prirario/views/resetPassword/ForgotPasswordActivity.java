/*
 * Lets the user ask for a password reset email. Each edit updates the submit button, which is
 * enabled only when the trimmed email is 5 to 50 characters long. A click runs
 * requestPasswordReset, which locks the form, shows the progress bar and calls SignupApi with the
 * typed email and the device's country code. The listener then either shows the sent message and
 * keeps the form locked, or restores the form through resetFormState and reports an error. Pending
 * requests tagged forgotPasswordTag are cancelled when the activity is destroyed.
 */
package com.prirario.views.resetPassword;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import api.SignupApi;

import app.request.RequestManager;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.prirario.R;
import com.prirario.model.CommonResponseApi;

import java.util.Locale;

public class ForgotPasswordActivity extends AppCompatActivity implements TextWatcher {


    private EditText emailField;
    private TextView messageView;
    private MaterialButton submitButton;
    private ProgressBar progressBar;
    private String countryCode;


    /**
     * Undoes the loading state after a failure so the user can edit the email and send again; it
     * leaves messageView as it is.
     */
    private void resetFormState () {
        emailField.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(true);
    }

    /**
     * Clears any earlier message first, so an old result never shows next to a new request. The
     * email is sent as typed, without the trim used by the length check.
     */
    private void requestPasswordReset() {
        messageView.setText("");

        // grey out any input fields and set to loading state
        progressBar.setVisibility(View.VISIBLE);
        emailField.setEnabled(false);
        submitButton.setEnabled(false);

        String email = emailField.getText().toString();

        SignupApi.SignupListener listener = new SignupApi.SignupListener() {
            @Override
            public void onFailure(String message) {
                Toast.makeText(getApplicationContext(),
                        R.string.error_generic, Toast.LENGTH_LONG).show();

                resetFormState();
            }

            @Override
            public void onSuccess(String data) {

                Gson gson = new Gson();
                CommonResponseApi requestResponse;
                try {
                    requestResponse = gson.fromJson(data, CommonResponseApi.class);
                } catch (JsonSyntaxException e) {
                    // An answer that is not JSON is handled as a failed request.
                    onFailure(data);
                    return;
                }
                // Error codes 0 and 2 both lead to the sent state, and the field and button stay
                // disabled so the request cannot be sent twice. Any other code re-enables the form
                // and shows a red generic error.
                if(requestResponse.error == 0 || requestResponse.error == 2) {
                    // show success state
                    emailField.setEnabled(false);
                    submitButton.setEnabled(false);
                    progressBar.setVisibility(View.INVISIBLE);

                    messageView.setText(R.string.forgot_password_email_sent);
                    messageView.setTextColor(getResources().getColor(R.color.crocodile_green));
                } else {
                    resetFormState();

                    messageView.setText(R.string.error_generic);
                    messageView.setTextColor(getResources().getColor(R.color.error_red));
                }
            }
        };
        SignupApi apiCall = new SignupApi(getApplicationContext());
        apiCall.requestPasswordReset(listener, email, countryCode);
    }

    /**
     * Finishes after the default back handling and replaces the transition with the two given
     * animation resource ids.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

        overridePendingTransition(2130772016, 2130772017);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // Region code of the default locale, such as FR for French in France; it is empty when the
        // locale has no region, and it is read once per creation.
        countryCode = Locale.getDefault().getCountry();

        emailField = findViewById(R.id.loginPage_emailField);
        emailField.addTextChangedListener(this);

        messageView = findViewById(R.id.messageView);
        submitButton = findViewById(R.id.submitButton);
        // Starts disabled because afterTextChanged, which applies the length check, runs only once
        // the text changes.
        submitButton.setEnabled(false);
        progressBar = findViewById(R.id.progressBarLoading);
        progressBar.setVisibility(View.INVISIBLE);

        // The empty check guards on top of the button state, since the button is already disabled
        // while the trimmed text is under five characters.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();

                if (email.equals("")) {
                    Toast.makeText(getApplicationContext(),
                            R.string.forgot_password_email_empty,
                            Toast.LENGTH_SHORT).show();
                } else {
                    requestPasswordReset();
                }
            }
        });
    }

    /**
     * Required by TextWatcher; only afterTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        String email = emailField.getText().toString().trim();
        int nbChar = email.length();

        // disable button if needed
        if (nbChar < 5 || nbChar > 50) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelPendingRequests();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Cancels the requests in the shared queue that carry forgotPasswordTag, so a reset still
     * pending at destroy time is cancelled with the activity.
     */
    public void cancelPendingRequests() {
        RequestManager.getInstance(getApplicationContext())
                .getRequestQueue()
                .cancelAll(SignupApi.forgotPasswordTag);
    }


}
