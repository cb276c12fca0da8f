/*
 * First step of the email change. It asks for the current password, enables submit for 8 to 80
 * characters, and sends it through AccountApi.changeEmail as step 1 with an empty email. Gson maps
 * the reply onto CommonResponseApi. Error 0 shows a loading text and asks ChangeEmailActivity to
 * replace this fragment with the new-email step; 1 reports a wrong password; any other code
 * reports a generic error. Network failures show a toast and re-enable the form.
 */
package com.prirario.views.changeEmail;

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

public class ChangeEmailPasswordFragment extends Fragment implements TextWatcher {
    private EditText passwordInput;
    private TextView statusText;
    private MaterialButton submitButton;
    private ProgressBar progressBar;
    private String countryCode;

    public ChangeEmailPasswordFragment() {
        // This uses the layout and view ids of the change-password current step, so both flows
        // share one password screen.
        super(R.layout.fragment_change_password_current);
    }

    private void submitPassword() {
        statusText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);

        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

        // The field is disabled after the keyboard is hidden, using its window token, so nothing
        // can be typed while the request is pending.
        passwordInput.setEnabled(false);

        String password = passwordInput.getText().toString();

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

                // Error codes: 0 means the password was accepted, 1 means it was wrong, and any
                // other number is shown as a generic error.
                if (error == 0) {
                    statusText.setText(R.string.loading);
                    statusText.setTextColor(getResources().getColor(R.color.crocodile_green));

                    ChangeEmailActivity changeEmailActivity = (ChangeEmailActivity) requireActivity();
                    // Replacing this fragment destroys its view, and onDestroyView then cancels
                    // any requests still queued under the tag.
                    changeEmailActivity.showNewEmailFragment();
                }
                else if (error == 1) {
                    // resetFormState leaves the status text alone, so the message is set right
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

        // The same endpoint serves both steps: step 1 sends the password with an empty email, and
        // the next step sends the email with an empty password.
        new AccountApi(getActivity()).changeEmail(listener, password, "", 1, countryCode);
    }


    /**
     * Unlike the new-email step, this version does not touch the status text; each caller writes
     * its own message.
     */
    private void resetFormState() {
        progressBar.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(true);
        passwordInput.setEnabled(true);
    }

    public void afterTextChanged(Editable s) {
        int length = passwordInput.getText().toString().length();
        // An example: 7 characters keep submit disabled, 8 enable it, and 81 disable it again.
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

        ((ChangeEmailActivity) requireActivity()).setToolbarTitle(R.string.change_password_current_title);

        Locale currentLocale = Locale.getDefault();
        countryCode = currentLocale.getCountry();

        passwordInput = view.findViewById(R.id.change_password_current_input);
        passwordInput.addTextChangedListener(this);

        statusText = view.findViewById(R.id.status_text);
        submitButton = view.findViewById(R.id.change_password_current_submit);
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
        // This cancels by changeEmailTag, the same tag the next step cancels, so leaving either
        // step drops pending requests of the whole flow.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(AccountApi.changeEmailTag);
    }
}
