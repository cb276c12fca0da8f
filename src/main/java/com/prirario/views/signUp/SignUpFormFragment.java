/*
 * Collects an e-mail, a username and a password, and enables the submit button only while all
 * three pass length checks. It then posts them through SignupApi, together with the birth date
 * kept by SignUpActivity. While the request runs, the fields and button are disabled and a
 * progress bar shows; each path through the callback ends in hideProgress, which turns them back
 * on. The server's "error" code chooses between moving to the verification screen, a message in
 * errorText, and a toast. App version code, SDK level and locale language are read in
 * onViewCreated and sent with each request.
 */
package com.prirario.views.signUp;

import app.challenge.TextFormatter;
import app.challenge.UserSession;

import app.request.RequestManager;

import api.SignupApi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.prirario.R;
import com.prirario.views.web.Activity_Web;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing TextWatcher lets one afterTextChanged handler serve all three fields that
 * setupListeners attaches it to.
 */
public class SignUpFormFragment extends Fragment implements TextWatcher {

    // region Display of screen
    private EditText emailField;
    private EditText username;
    private EditText password;
    private TextView termsLink;
    private TextView privacyLink;
    private TextView errorText;
    private TextView title;
    private MaterialButton submitButton;
    private ProgressBar progressBar;
    // endregion

    // region Data send to the server
    private int appVersionCode;
    private int sdkVersion;
    private String language;
    // endregion

    public SignUpFormFragment() {
        super(R.layout.fragment_signup_form);
    }

    // region Display info to user
    private void showConnectionError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.network_sync_error_signup);
        builder.setNegativeButton(R.string.dialog_ok, (dialog, which) -> {

        });
        builder.show();
    }

    /**
     * Reverses what submitSignUp turned off. The button can be re-enabled without re-running
     * validation because the fields could not be edited while disabled, so they still hold the
     * values that passed.
     */
    private void hideProgress(){
        progressBar.setVisibility(View.INVISIBLE);
        submitButton.setEnabled(true);
        emailField.setEnabled(true);
        username.setEnabled(true);
        password.setEnabled(true);
    }

    private void submitSignUp(){
        progressBar.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);

        // The keyboard is asked to hide once for each field's window token, whichever of them
        // holds focus.
        InputMethodManager inputMethodManager =(InputMethodManager)requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        inputMethodManager =(InputMethodManager)requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(username.getWindowToken(), 0);
        inputMethodManager =(InputMethodManager)requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(password.getWindowToken(), 0);

        emailField.setEnabled(false);
        username.setEnabled(false);
        password.setEnabled(false);

       // Clears the message from a previous attempt before the new answer arrives.
       errorText.setText("");

        // The values are read now and captured by the callback. The locals username and password
        // shadow the fields, hence this.username and this.password.
        String email = emailField.getText().toString();
        String username = this.username.getText().toString();
        String password = this.password.getText().toString();

        // The callback runs after the request completes, and it uses the email, username and
        // password captured when the user tapped submit.
        SignupApi.Signup signup = new SignupApi.Signup() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject js = new JSONObject(response);

                    String error = "";

                    // A missing or null "error" key changes no message and only restores the form.
                    // For example, {"error":"2"} shows the username-in-use text in red.
                    if (!js.isNull("error")) {
                        error = js.getString("error");
                        if(error.equals("0")) {
                            // Only the exact string "1" makes this true. A missing
                            // "checkVersionApp" key throws JSONException, which lands in the catch
                            // and shows the connection dialog.
                            boolean checkVersionApp = js.getString("checkVersionApp").equals("1");
                            UserSession userSession = new UserSession(getActivity());

                            // The user from the response is saved before navigating, so the
                            // verification screen runs with the session already stored.
                            userSession.saveUserFromJson(js);
                            SignUpActivity signUpActivity = (SignUpActivity)requireActivity();
                            // The e-mail is passed on only when checkVersionApp is true; otherwise
                            // an empty string is stored.
                            signUpActivity.showVerification(checkVersionApp ? email : "", checkVersionApp);
                        }else if (error.equals("1")) {
                            errorText.setText(R.string.dialog_text);
                            errorText.setTextColor(getResources().getColor(R.color.red_warning));
                        } else if (error.equals("2")) {
                            errorText.setText(R.string.signup_username_is_used_error);
                            errorText.setTextColor(getResources().getColor(R.color.red_warning));
                        } else if (error.equals("3")) {
                            errorText.setText(R.string.signup_user_is_used_error);
                            errorText.setTextColor(getResources().getColor(R.color.red_warning));
                        } else if (error.equals("4")) {
                            errorText.setText(R.string.pseudo_lengh_info);
                            errorText.setTextColor(getResources().getColor(R.color.red_warning));
                        } else if (error.equals("5")) {
                            errorText.setText(R.string.signup_invalid_password_error);
                            errorText.setTextColor(getResources().getColor(R.color.red_warning));
                        } else {
                            // Any code other than "0" to "5" shows a toast with the generic text
                            // and leaves errorText empty.
                            Toast.makeText(getActivity(), R.string.dialog_text, Toast.LENGTH_LONG).show();
                        }
                    }
                    hideProgress();

                }catch(JSONException e){
                    // A body that is not valid JSON is treated the same way as a network failure.
                    showConnectionError();
                    hideProgress();
                }
            }

            @Override
            public void onFailure(String error) {
                showConnectionError();
                hideProgress();
            }
        };

    // The birth date comes from SignUpActivity, which stored it in showSignUpForm before this
    // fragment was added.
    new SignupApi(getActivity()).signUp(signup, email, username, password, sdkVersion, appVersionCode, language, ((SignUpActivity)requireActivity()).getBirthDate());
    }
    // endregion

    // Cancels the pending sign-up requests
    private void cancelSignupRequests(){
        // Only requests carrying SignupApi.signupTag are cancelled; other requests in the shared
        // queue keep running.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(SignupApi.signupTag);
    }

    private void setupListeners(){
        title.setText(TextFormatter.highlightHashtags(getContext(), getString(R.string.welcome_p1_content)) );
        username.addTextChangedListener(this);
        emailField.addTextChangedListener(this);
        password.addTextChangedListener(this);
        // The button starts disabled and stays so until the first edit runs afterTextChanged and
        // all three checks pass.
        submitButton.setEnabled(false);
        progressBar.setVisibility(View.INVISIBLE);

        termsLink.setOnClickListener(v -> {
            String name = getResources().getString(R.string.more_option_cgu);
            Intent intent = new Intent(getActivity(), Activity_Web.class);
            // This link uses a fixed full address, while TermsAndPoliciesActivity builds its links
            // from a path through UrlBuilder.
            intent.putExtra("url", "https://www.signupsite.example/cgu/");
            intent.putExtra("url_name", name);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        });

        privacyLink.setOnClickListener(v -> {
            String name = getResources().getString(R.string.more_option_privacy_policy);
            Intent intent = new Intent(getActivity(), Activity_Web.class);
            intent.putExtra("url", "https://www.signupsite.example/privacy-policy/");
            intent.putExtra("url_name", name);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
        });

        submitButton.setOnClickListener(v -> submitSignUp());
    }

    // region Setup of screen
    private void cancelPendingRequests(){
        cancelSignupRequests();
    }
    // endregion

    // region Override TextChange
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The checks run e-mail, then username, then password, and stop at the first failure, so
        // only one new error appears at a time. E-mail and username are trimmed, so "  abcd "
        // counts as 4 and fails the 5 to 50 rule. Password length counts spaces.
        int emailLength = emailField.getText().toString().trim().length();
        int usernameLength = username.getText().toString().trim().length();

        int passwordlength = password.getText().toString().length();

        // For example, "ab@c" trimmed is 4 characters and keeps the button off. When the e-mail
        // check fails, any username or password errors from earlier edits are left as they were.
        if (emailLength < 5 || emailLength > 50) {
            submitButton.setEnabled(false);
            emailField.setError(getString(R.string.pseudo_lengh_info));
            return;
        }

        emailField.setError(null);

        if (usernameLength < 3 || usernameLength > 20) {
            submitButton.setEnabled(false);
            username.setError(getString(R.string.username_lengh_info));
            return;
        }

        username.setError(null);

        // A 7-character password keeps the button disabled; 8 to 80 characters, spaces included,
        // pass.
        if (passwordlength < 8 || passwordlength > 80) {
            submitButton.setEnabled(false);
            password.setError(getString(R.string.password_lengh_info));
            return;
        }

        password.setError(null);

        // Reached only when all three checks pass in this call.
        submitButton.setEnabled(true);
    }
    // endregion

    // region Cancelling of requests
    @Override
    public void onDestroy() {
        super.onDestroy();
        // In a normal teardown onDestroyView runs first, so by now the tag has already been
        // cancelled once.
        cancelPendingRequests();
    }

    /**
     * Pending sign-up requests are cancelled once the view is gone, as their answers fill it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelPendingRequests();
    }
    // endregion

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // region Get data for the form
        PackageManager pkg = requireActivity().getPackageManager();
        try {
            PackageInfo info = pkg.getPackageInfo(requireActivity().getPackageName(),0);
            // versionCode is the integer build number from the manifest, and it is sent as
            // appVersionCode.
            appVersionCode = info.versionCode;
        }catch (PackageManager.NameNotFoundException e){

        }
        sdkVersion = Build.VERSION.SDK_INT;
        // Only the language part of the default locale is sent, for example "fr" for
        // French-France.
        language = Locale.getDefault().getLanguage();
        // endregion

        // region Get view
        title = view.findViewById(R.id.signup_title);
        termsLink = view.findViewById(R.id.fragment_signup_form_link_terms);
        privacyLink = view.findViewById(R.id.fragment_signup_form_link_privacy);
        // The field named username is bound to the view id ending in _pseudo, and emailField to
        // the one ending in _username.
        username = view.findViewById(R.id.fragment_signup_form_pseudo);
        emailField = view.findViewById(R.id.fragment_signup_form_username);
        password = view.findViewById(R.id.fragment_signup_form_password);
        submitButton = view.findViewById(R.id.fragment_signup_form_button_next);
        errorText = view.findViewById(R.id.fragment_signup_form_error);
        progressBar = view.findViewById(R.id.progress_bar);
        // endregion

        setupListeners();
    }

}
