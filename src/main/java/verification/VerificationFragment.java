package verification;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.request.SessionPrefs;

import com.google.android.material.button.MaterialButton;
import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.views.signUp.SignUpActivity;

/**
 * Last sign-up step, after the account was created: asks the user to verify the e-mail, then, when
 * the server accepted this app version, starts the session and opens the main screen; otherwise it
 * tells the user an update is needed.
 */
public class VerificationFragment extends Fragment {

    public VerificationFragment() {
        super(R.layout.fragment_signup_verification);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SignUpActivity signUpActivity = (SignUpActivity) requireActivity();
        // the e-mail the form handed on ("" when the app version is refused)
        String email = signUpActivity.getEmail();
        boolean checkVersionApp = signUpActivity.getCheckVersionApp();

        TextView emailText = view.findViewById(R.id.fragment_signup_verification_email);
        emailText.setText(email);

        MaterialButton nextButton = view.findViewById(R.id.fragment_signup_verification_button_next);
        nextButton.setOnClickListener(v -> {
            if (checkVersionApp) {
                new SessionPrefs(requireActivity().getApplicationContext()).saveLogin(email);
                Intent intent = new Intent(requireActivity().getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                requireActivity().finish();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
                dialog.setMessage(R.string.signupAppUpdateAvailable);
                dialog.setNegativeButton(R.string.yes, (d, which) -> requireActivity().finish());
                dialog.show();
            }
        });
    }
}
