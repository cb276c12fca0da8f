/*
 * First step of the password change: it verifies the current password before a new one can be
 * entered. Submit is enabled for 8 to 80 characters, and the password goes to
 * AccountApi.changePassword as step 1 with the device country code. Gson maps the reply onto
 * CommonResponseApi. Error 0 makes ChangePasswordActivity replace this fragment with
 * ChangePasswordNewFragment; 1 shows a wrong-password message; other codes show a generic error.
 * Network failures show a toast and re-enable the form. Pending requests tagged changePasswordTag
 * are cancelled when the view or fragment is destroyed.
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

public class ChangePasswordCurrentFragment extends Fragment implements TextWatcher {
    private EditText currentPasswordInput;
    private TextView statusText;
    private MaterialButton submitButton;
    private ProgressBar progressBar;
    /**
     * Country part of the default locale, set in onViewCreated and sent with the request.
     */
    private String countryCode;

    public ChangePasswordCurrentFragment() {
        super(R.layout.fragment_change_password_current);
    }

    private void submitCurrentPassword() {
        statusText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        // The button is disabled at once so a second tap cannot send a duplicate request while
        // this one is pending.
        submitButton.setEnabled(false);

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentPasswordInput.getWindowToken(), 0);

        // The field is locked after its window token has been used to hide the keyboard.
        currentPasswordInput.setEnabled(false);

        String password = currentPasswordInput.getText().toString();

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

                // Status codes: 0 means accepted, 1 means a wrong password, and any other number
                // gives a generic error.
                if (error == 0) {
                    statusText.setText(R.string.loading);
                    statusText.setTextColor(getResources().getColor(R.color.crocodile_green));

                    ChangePasswordActivity changePasswordActivity = (ChangePasswordActivity) requireActivity();
                    // The replacement destroys this view; onDestroyView then cancels requests
                    // still queued under the tag.
                    changePasswordActivity.showNewPasswordFragment();
                }
                else if (error == 1) {
                    // resetFormState does not set a message, so the wrong-password text is written
                    // after it.
                    resetFormState();
                    statusText.setText(R.string.password_wrong);
                    statusText.setTextColor(getResources().getColor(R.color.error_red));
                } else {
                    resetFormState();
                    statusText.setText(R.string.error_generic);
                    statusText.setTextColor(getResources().getColor(R.color.error_red));
                }
            }
        };

        // Step 1 only checks the password; the new password is sent later as step 2 from
        // ChangePasswordNewFragment.
        new AccountApi(getActivity()).changePassword(listener, password, 1, countryCode);
    }


    /**
     * This only restores the controls; the status text is left for the caller to set.
     */
    private void resetFormState() {
        progressBar.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(true);
        currentPasswordInput.setEnabled(true);
    }

    public void afterTextChanged(Editable s) {
        int length = currentPasswordInput.getText().toString().length();
        // An example: 7 characters disable submit, 8 through 80 enable it, and 81 disable it.
        if (length < 8 || length > 80) {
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

        ((ChangePasswordActivity) requireActivity()).setToolbarTitle(R.string.change_password_current_title);

        Locale currentLocale = Locale.getDefault();
        countryCode = currentLocale.getCountry();

        currentPasswordInput = view.findViewById(R.id.change_password_current_input);
        currentPasswordInput.addTextChangedListener(this);

        statusText = view.findViewById(R.id.status_text);
        submitButton = view.findViewById(R.id.change_password_current_submit);
        // An empty field fails the 8-character minimum, so submit starts off until a valid edit.
        submitButton.setEnabled(false);
        progressBar = view.findViewById(R.id.generic_loading);
        progressBar.setVisibility(View.INVISIBLE);

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitCurrentPassword();
            }
        });
    }

    public void cancelRequests() {
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(AccountApi.changePasswordTag);
    }
}
