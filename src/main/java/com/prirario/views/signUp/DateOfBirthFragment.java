/*
 * Shows a date picker as the first sign-up step and, when Next is tapped, checks the picked date
 * with DateUtils.isAtLeastAge against an age of 13. A date that passes is formatted and handed to
 * the hosting SignUpActivity, which replaces this screen with the form. A date that fails shows a
 * toast and closes the activity. Requests tagged UserApi.birthdayTag are cancelled when the
 * fragment is destroyed.
 */
package com.prirario.views.signUp;

import api.UserApi;

import app.challenge.DateUtils;
import app.challenge.TextFormatter;

import app.request.RequestManager;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.prirario.R;

import java.util.Date;

public class DateOfBirthFragment extends Fragment {

    private MaterialButton nextButton;
    private DatePicker datePicker;
    private TextView titleText;

    /**
     * The layout id goes to the Fragment constructor, so the view is inflated without overriding
     * onCreateView.
     */
    public DateOfBirthFragment() {
        super(R.layout.fragment_signup_dateofbirth);
    }

    // Cancels the pending requests tagged for the birthday screen
    private void cancelBirthdayRequests(){
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(UserApi.birthdayTag);
    }

    private void setupNextButton(){
        nextButton.setOnClickListener(v -> {
            int year = datePicker.getYear();
            int month = datePicker.getMonth();
            int day = datePicker.getDayOfMonth();

            // DatePicker months are zero-based, hence month+1 here: picking 5 March 2010 gives
            // month 2 and the string "2010-3-5". formatDate below gets the zero-based month
            // exactly as the picker returns it.
            Date date = DateUtils.parseDate(year + "-" + (month+1) + "-" + day);
            boolean atLeastAge = DateUtils.isAtLeastAge(date, 13);

            if(atLeastAge) {
                String birthDate = DateUtils.formatDate(year, month, day);

                // The cast requires the host to be SignUpActivity; any other host throws
                // ClassCastException.
                SignUpActivity signUpActivity = (SignUpActivity)requireActivity();
                signUpActivity.showSignUpForm(birthDate);
            }else{
                Toast.makeText(getActivity(), R.string.dateofbirth_underagerestriction, Toast.LENGTH_LONG).show();
                // Finishing the activity ends the whole sign-up flow rather than returning to the
                // picker.
                requireActivity().finish();
            }
        });
    }

    private void cancelPendingRequests(){
        cancelBirthdayRequests();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPendingRequests();
    }



    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nextButton = view.findViewById(R.id.fragment_signup_dateofbirth_button_next);
        datePicker = view.findViewById(R.id.fragment_signup_dateofbirth_datepicker);
        titleText = view.findViewById(R.id.signup_title);

        titleText.setText(TextFormatter.highlightHashtags(getContext(), getString(R.string.welcome_p1_content)) );

        setupNextButton();
    }

}
