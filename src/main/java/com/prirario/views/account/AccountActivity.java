/*
 * Shows the signed-in user's name and email from the local session, with rows that open the
 * change-password, change-email and verify-email screens. On each resume it reloads the cached
 * user, refreshes the email text and asks the server whether the email is verified, then shows or
 * hides the verify row from the reply. A pending check is cancelled by its request tag on pause
 * and on destroy, so the check only runs while the screen is in front.
 */
package com.prirario.views.account;

import app.challenge.HashtagUtils;
import app.challenge.UserSession;

import app.request.RequestManager;

import api.UserApi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.prirario.Activity_VerifEmail;
import com.prirario.R;
import com.prirario.model.CommonResponseApi;
import com.prirario.views.changeEmail.ChangeEmailActivity;
import com.prirario.views.changePassword.ChangePasswordActivity;

public class AccountActivity extends Activity {

    /**
     * Created in onCreate and reloaded in onResume, which the activity lifecycle always runs after
     * onCreate.
     */
    private UserSession sessionManager;
    private LinearLayout changeEmailLayout;
    private LinearLayout changePasswordLayout;
    private LinearLayout verifyEmailLayout;
    private TextView phoneView;
    private TextView emailView;

    /**
     * Sends the email check through UserApi and parses the reply as CommonResponseApi. Error code
     * 0 hides the verify row and 2 shows it, while any other code leaves the row as it was. A
     * network failure only shows a toast.
     */
    private void fetchVerificationStatus() {
        UserApi.UserListener listener = new UserApi.UserListener() {
            @Override
            public void onError(String error_string) {
                Toast.makeText(getApplicationContext(), R.string.server_connection_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                CommonResponseApi res = gson.fromJson(response, CommonResponseApi.class);
                // For example, a reply with error 2 shows the row, and a later resume returning 0
                // hides it again; INVISIBLE keeps the row's space in the layout.
                if (res.error == 0) {
                    //user mail is verified!
                    verifyEmailLayout.setVisibility(View.INVISIBLE);
                } else if (res.error == 2) {
                    //user mail not verified
                    verifyEmailLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        UserApi userApi= new UserApi(getApplicationContext());
        userApi.checkEmail(listener);
    }

    private void cancelRequests() {
        // Cancels every request on the shared queue carrying the static email-check tag, not only
        // the one started here.
        RequestManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll(UserApi.checkEmailTag);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.scale_out_left, R.anim.scale_in_right_desinc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // toolbar
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.scale_out_left, R.anim.scale_in_right_desinc);
            }
        });

        // init
        sessionManager = new UserSession(getApplicationContext());

        // views
        changePasswordLayout = findViewById(R.id.layoutchangepassword);
        changeEmailLayout = findViewById(R.id.layoutchangeemail);
        verifyEmailLayout = findViewById(R.id.layoutverifyemail);

        String username = sessionManager.getUsername();
        phoneView = findViewById(R.id.phone);
        // The username is shown after passing through HashtagUtils.addAtPrefix, while the email
        // below is shown unchanged.
        phoneView.setText(HashtagUtils.addAtPrefix(username));

        String email = sessionManager.getEmail();
        emailView = findViewById(R.id.email);
        // The email is set again in onResume after the cache reload, so this first value can be
        // replaced on return.
        emailView.setText(email);

        // onclick
        changePasswordLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent changePasswordIntent = new Intent(getApplicationContext(), ChangePasswordActivity.class);
                    startActivity(changePasswordIntent);
                    overridePendingTransition(R.anim.scale_out_up, R.anim.scale_in_down_desinc);
                }
            }
        );
        changeEmailLayout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent changeEmailIntent = new Intent(getApplicationContext(), ChangeEmailActivity.class);
                    startActivity(changeEmailIntent);
                    overridePendingTransition(R.anim.scale_out_up, R.anim.scale_in_down_desinc);
                }
            }
        );
        verifyEmailLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent verifyEmailIntent = new Intent(getApplicationContext(), Activity_VerifEmail.class);
                        startActivity(verifyEmailIntent);
                        overridePendingTransition(R.anim.scale_out_up, R.anim.scale_in_down_desinc);
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequests();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelRequests();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cache is reloaded before the email is read, so a value stored after onCreate is
        // shown.
        sessionManager.loadUserFromCache();
        String email = sessionManager.getEmail();
        emailView.setText(email);

        // The check restarts on every resume because onPause cancelled any check still pending.
        fetchVerificationStatus();
    }
}
