/*
 * Second step of the password change. It takes a new password and a confirmation, and enables
 * submit only when both are 5 to 80 characters long and equal. The new password goes to
 * AccountApi.changePassword as step 2. A reply with error 0 locks the form and shows a
 * password-changed message. Any other code, or a network failure, unlocks it with a generic error.
 * Both fields register this fragment as their TextWatcher, so every edit in either one reruns the
 * same check.
 */
package com.prirario.views.changePassword;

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
import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.CommonResponseApi;

import java.util.Locale;

public class ChangePasswordNewFragment extends Fragment implements TextWatcher {
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView statusText;
    private MaterialButton submitButton;
    private ProgressBar progressBar;
    /**
     * Country part of the default locale, filled in onViewCreated and sent with the request.
     */
    private String countryCode;

    public ChangePasswordNewFragment() {
        super(R.layout.fragment_change_password_new);
    }

    private void submitPassword() {
        statusText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);

        newPasswordInput.setEnabled(false);
        // Both fields are locked so neither value can change while the request is pending.
        confirmPasswordInput.setEnabled(false);

        // Only the first field's text is sent; afterTextChanged already required the confirmation
        // to match it.
        String newPassword = newPasswordInput.getText().toString();

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(newPasswordInput.getWindowToken(), 0);

        imm.hideSoftInputFromWindow(confirmPasswordInput.getWindowToken(), 0);

        AccountApi.AccountListener listener = new AccountApi.AccountListener() {
            @Override
            public void onFailure(String errorMessage) {
                Toast toast = Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG);
                toast.show();
                resetFormState();
            }

            @Override
            public void onSuccess(String response) {
                CommonResponseApi r;

                Gson gson = new Gson();
                r = gson.fromJson(response, CommonResponseApi.class);
                int error = r.error;

                if (error == 0) {
                    // The form stays disabled after success so the same password is not submitted
                    // twice; the user leaves through the toolbar or back.
                    newPasswordInput.setEnabled(false);
                    confirmPasswordInput.setEnabled(false);
                    submitButton.setEnabled(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setText(R.string.user_password_changed);
                    statusText.setTextColor(getResources().getColor(R.color.crocodile_green));
                } else {
                    // Unlike the current-password step, no code gets a message of its own; every
                    // nonzero code shows the generic text.
                    resetFormState();
                    statusText.setText(R.string.error_generic);
                    statusText.setTextColor(getResources().getColor(R.color.error_red));
                }
            }
        };

        // Step 2 carries the new password; the current one was checked as step 1 in the previous
        // fragment.
        new AccountApi(getActivity()).changePassword(listener, newPassword, 2, countryCode);
    }

    private void resetFormState() {
        progressBar.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(true);
        newPasswordInput.setEnabled(true);
        confirmPasswordInput.setEnabled(true);
    }

    public void afterTextChanged(Editable s) {
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        int passwordLength = newPasswordInput.getText().toString().length();
        int confirmPasswordLength = confirmPasswordInput.getText().toString().length();

        // The length check runs before the match check. "abcd"/"abcd" (4 characters) disables
        // submit without an error. "secret1"/"secret2" passes the length check, fails the match,
        // and flags the confirmation field. "secret1"/"secret1" enables submit.
        if (passwordLength < 5 || passwordLength > 80 || confirmPasswordLength < 5 || confirmPasswordLength > 80) {
            submitButton.setEnabled(false);
        } else {
            if (newPassword.equals(confirmPassword)) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
                // The mismatch error is always placed on the confirmation field, even when the
                // edit was made in the first field.
                confirmPasswordInput.setError(getString(R.string.password_not_match));
            }
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling in both destroy callbacks covers the fragment ending with or without its view
        // going first.
        cancelRequests();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelRequests();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((ChangePasswordActivity) requireActivity()).setToolbarTitle(R.string.change_password_new_title);

        Locale currentLocale = Locale.getDefault();
        countryCode = currentLocale.getCountry();

        newPasswordInput = view.findViewById(R.id.change_password_new_input);
        newPasswordInput.addTextChangedListener(this);
        confirmPasswordInput = view.findViewById(R.id.change_password_repeat_input);
        // The same watcher on the second field means typing the confirmation also reruns the match
        // check.
        confirmPasswordInput.addTextChangedListener(this);

        statusText = view.findViewById(R.id.status_text);
        submitButton = view.findViewById(R.id.change_password_new_submit);
        // Both fields start empty and below the 5-character minimum, so submit starts disabled.
        submitButton.setEnabled(false);
        progressBar = view.findViewById(R.id.generic_loading);
        progressBar.setVisibility(View.INVISIBLE);

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    public void cancelRequests() {
        // This cancels by changePasswordTag, the same tag the current-password step uses, so
        // leaving either step drops the flow's pending requests.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(AccountApi.changePasswordTag);
    }
}
