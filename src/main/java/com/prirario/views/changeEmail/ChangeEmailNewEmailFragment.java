/*
 * Second step of the email change. It collects the new address, enables submit for lengths from 5
 * to 50, and sends it through AccountApi.changeEmail as step 2 with the device's country code. The
 * JSON reply's "error" field decides the outcome. When it is "0", the address the server returns
 * is stored in UserSession and the form stays locked with a success message. Any other value, a
 * missing field, unparseable JSON or a network failure puts the form back into an editable state
 * with a generic error. Pending requests tagged changeEmailTag are cancelled when the view or the
 * fragment is destroyed.
 */
package com.prirario.views.changeEmail;

import app.challenge.UserSession;

import app.request.RequestManager;

import api.AccountApi;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.prirario.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailNewEmailFragment extends Fragment implements TextWatcher {
    private EditText emailInput;
    private TextView statusText;
    private MaterialButton submitButton;
    private ProgressBar progressBar;
    /**
     * Country part of the default locale, read in onViewCreated and sent with the request.
     */
    private String countryCode;

    public ChangeEmailNewEmailFragment() {
        super(R.layout.fragment_change_email_new_email);
    }

    /**
     * Besides unlocking the form, this also writes the generic error in red, so the failure paths
     * below need no message of their own.
     */
    private void resetFormState() {
        statusText.setText(R.string.error_generic);
        statusText.setTextColor(getResources().getColor(R.color.error_red));

        progressBar.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(true);
        emailInput.setEnabled(true);
    }

    private void submitEmail() {
        // Old status is cleared, and the input and button are disabled so a second request cannot
        // start while one is pending.
        statusText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);
        emailInput.setEnabled(false);

        String email = emailInput.getText().toString();

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);

        AccountApi.AccountListener listener = new AccountApi.AccountListener() {
            @Override
            public void onFailure(String errorMessage) {
                Toast toast = Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG);
                toast.show();
                resetFormState();
            }

            @Override
            public void onSuccess(String response) {
                try {

                    JSONObject jsonresponse = new JSONObject(response);

                    if (!jsonresponse.isNull("error")) {
                        String error = jsonresponse.getString("error");

                        // Success needs the exact string "0"; the address saved is the "email"
                        // value from the reply, not the typed text.
                        if (error.equals("0")) {
                            String email = jsonresponse.getString("email");
                            UserSession s = new UserSession(getActivity());
                            s.saveEmail(email);

                            // The form stays disabled after success so the same address is not
                            // sent again; the user leaves through the toolbar or back.
                            emailInput.setEnabled(false);
                            submitButton.setEnabled(false);
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setText(R.string.change_email_message);
                            statusText.setTextColor(getResources().getColor(R.color.crocodile_green));
                        } else {
                            resetFormState();
                        }
                    } else {
                        // isNull is also true when the key is absent, so a reply without "error"
                        // counts as a failure.
                        resetFormState();
                    }

                } catch (JSONException e) {
                    // A body that is not valid JSON, or that lacks "email" on success, ends here.
                    resetFormState();
                }
            }
        };

        // The password argument is empty because the password was checked in the previous step;
        // this call carries only the new address.
        new AccountApi(getActivity()).changeEmail(listener, "", email, 2, countryCode);
    }


    public void afterTextChanged(Editable s) {
        int length = emailInput.getText().toString().length();
        if (length < 5 || length > 50) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);

        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here as well as in onDestroyView covers the fragment being destroyed with or
        // without its view going first.
        cancelRequests();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view goes away when the activity replaces or closes this step, so queued requests
        // with this tag are cancelled before their callbacks can touch released views.
        cancelRequests();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ChangeEmailActivity) requireActivity()).setToolbarTitle(R.string.change_email_new_email_title);

        // Read on each view creation, so a later locale change is picked up when the view is
        // rebuilt.
        Locale currentLocale = Locale.getDefault();
        countryCode = currentLocale.getCountry();

        emailInput = view.findViewById(R.id.change_email_new_email_input);
        emailInput.addTextChangedListener(this);

        statusText = view.findViewById(R.id.status_text);
        submitButton = view.findViewById(R.id.change_email_new_email_submit);
        // The field starts empty and fails the 5-character minimum, so submit stays off until the
        // first valid edit.
        submitButton.setEnabled(false);
        progressBar = view.findViewById(R.id.generic_loading);
        progressBar.setVisibility(View.INVISIBLE);

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    submitEmail();
            }
        });
    }

    public void cancelRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(AccountApi.changeEmailTag);
    }
}
