/*
 * Saves the birth date that a signed-in user enters. It reuses the sign-up date-of-birth layout
 * under its own title, and its button formats the picker's date with DateUtils.formatDate and
 * sends it through UserApi.updateBirthday. A response whose error is 0 shows a toast and finishes
 * the host activity. A non-zero error code or a request error shows a generic toast and re-enables
 * the button so the user can retry. onDestroy cancels any pending request by its tag.
 */
package fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import api.UserApi;

import app.challenge.DateUtils;
import app.request.RequestManager;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.prirario.R;
import com.prirario.model.CommonResponseApi;

/**
 * Lets a signed-in user give the birth date the server asks for (e.g. to join a competition), on
 * the date picker of the sign-up's first step; saved, it closes its screen.
 */
public class BirthdayFragment extends Fragment {

    private MaterialButton saveButton;
    private DatePicker datePicker;

    public BirthdayFragment() {
        super(R.layout.fragment_signup_dateofbirth);
    }

    private void saveBirthday() {
        // Disabled while the request is pending so repeated taps don't send it twice; both error
        // paths turn it back on.
        saveButton.setEnabled(false);
        // DatePicker.getMonth is zero-based (January is 0), and the values reach
        // DateUtils.formatDate unchanged: 14 March 1990 is passed as 1990, 2, 14.
        String birthDate = DateUtils.formatDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

        UserApi.UserListener listener = new UserApi.UserListener() {
            @Override
            public void onError(String error) {
                Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                saveButton.setEnabled(true);
            }

            @Override
            public void onSuccess(String response) {
                // The body is read into CommonResponseApi; only error 0 counts as saved.
                CommonResponseApi answer = new Gson().fromJson(response, CommonResponseApi.class);
                if (answer.error == 0) {
                    Toast.makeText(getActivity(), R.string.birthday_saved, Toast.LENGTH_LONG).show();
                    // Finishing the activity closes the screen once the date is stored.
                    requireActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.error_generic, Toast.LENGTH_LONG).show();
                    saveButton.setEnabled(true);
                }
            }
        };
        new UserApi(requireActivity().getApplicationContext()).updateBirthday(listener, birthDate);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.signup_title)).setText(R.string.birthday_title);
        datePicker = view.findViewById(R.id.fragment_signup_dateofbirth_datepicker);
        saveButton = view.findViewById(R.id.fragment_signup_dateofbirth_button_next);
        saveButton.setOnClickListener(v -> saveBirthday());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a request still queued under birthdayTag once the fragment is destroyed.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(UserApi.birthdayTag);
    }
}
