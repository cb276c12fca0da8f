package com.prirario.views.signUp;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.prirario.R;

import verification.VerificationFragment;

/**
 * Hosts the sign-up screens in fragment_container and keeps the values the screens pass along
 * (birth date, e-mail, checkVersionApp) so later screens can read them through the getters.
 */
public class SignUpActivity extends AppCompatActivity {

    private String birthDate;
    private boolean checkVersionApp;
    private String email;

    // region Setter
    private void setCheckVersionApp(boolean checkVersionApp){
        this.checkVersionApp = checkVersionApp;
    }

    private void setBirthDate(String birthDate){
        this.birthDate = birthDate;
    }

    private void setEmail(String email){
        this.email = email;
    }
    // endregion

    // region Getter
    public String getBirthDate(){
        return this.birthDate;
    }

    public String getEmail(){
        return this.email;
    }
    // endregion

    @Override
    public void onBackPressed(){
        // Back does not leave at once. Only the positive button finishes the activity, and cancel
        // leaves the current screen as it is.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.dialog_confirm);

        builder.setPositiveButton(R.string.dialog_confirm_ok, (dialog, which) -> {
            finish();
            overridePendingTransition(R.anim.slide_down_in, R.anim.slide_down_out);
        });

        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {

        });

        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26 (O), so older devices keep
        // the default navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility
                    (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // On recreation the fragment manager restores its fragments itself, so DateOfBirthFragment
        // is placed only on a fresh start.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container, DateOfBirthFragment.class, null)
                    .commit();
        }
    }

    public boolean getCheckVersionApp(){
        return this.checkVersionApp;
    }

    /**
     * Both values are stored before VerificationFragment is shown, so it can read them through
     * getEmail and getCheckVersionApp.
     */
    protected void showVerification(String email, boolean checkVersionApp){
        setEmail(email);
        setCheckVersionApp(checkVersionApp);
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, VerificationFragment.class, null)
                // the sign-up answer may come while the app is away, after its state was saved
                .commitAllowingStateLoss();
    }

    /**
     * The birth date is stored before the form is shown because SignUpFormFragment reads it
     * through getBirthDate when it submits.
     */
    protected void showSignUpForm(String birthDate){
        setBirthDate(birthDate);

        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, SignUpFormFragment.class, null)
                .commit();
    }

}
