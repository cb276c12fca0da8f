/*
 * Shows the registration-complete screen, and routes its button using the checkVersionApp and
 * email extras set by Activity_SignUp. With flag "1" the email is saved as the login and
 * MainActivity opens; any other value shows an update message whose Yes button just closes this
 * screen. Back goes to LoginActivity.
 */
package com.prirario.views.signUp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.views.login.LoginActivity;

import app.request.SessionPrefs;

public class Activity_SignUp_Finished extends Activity {

    SessionPrefs loginSession;

    private Intent intent;

    private String checkVersionApp;
    private String email;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back opens the login screen, clearing the activities above it if it is already in the
        // task.
        Intent intent = new Intent ( getApplicationContext (), LoginActivity.class );
        intent.addFlags ( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity(intent);
        finish();
        overridePendingTransition ( R.anim.pull_in_up, R.anim.push_out_down );
    }

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        setContentView ( R.layout.activity_registered );

        intent = getIntent();
        checkVersionApp = intent.getStringExtra("checkVersionApp");
        email = intent.getStringExtra("email");

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = this.getWindow ();
            window.addFlags ( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.setStatusBarColor ( Color.parseColor ( "#14CB78" ) );
        }


        Button finishButton = (Button)findViewById ( R.id.finish );

        finishButton.setOnClickListener ( new View.OnClickListener ( ) {
            @Override
            public void onClick ( View v ) {

                // Flag "1" logs in with the email passed from the form; any other value shows the
                // update dialog instead.
                if (checkVersionApp.equals("1")) {

                    loginSession = new SessionPrefs(getApplicationContext());

                    loginSession.saveLogin(email);
                    Intent intent = new Intent (getApplicationContext(),
                            MainActivity.class);
                    // Clears the activities above MainActivity if it is already in the task, then
                    // this screen finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Activity_SignUp_Finished.this.finish();
                    overridePendingTransition ( R.anim.pull_in_right,R.anim.push_out_left );
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Activity_SignUp_Finished.this);
                    dialog.setMessage(R.string.signupAppUpdateAvailable);
                    dialog.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes only this screen; nothing else is started.
                            Activity_SignUp_Finished.this.finish();
                        }
                    });
                    dialog.show();
                }
            }
        } );

    }
}
