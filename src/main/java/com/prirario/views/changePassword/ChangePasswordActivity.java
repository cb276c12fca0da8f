/*
 * Runs a two-step password change inside one fragment container. On first creation it adds
 * ChangePasswordCurrentFragment, and that fragment calls showNewPasswordFragment to swap in the
 * new-password step after the server accepts the current password. Each step sets the toolbar
 * title through setToolbarTitle. The navigation button and the back key both finish the activity.
 */
package com.prirario.views.changePassword;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.prirario.R;

public class ChangePasswordActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;

    private void exitScreen() {
        finish();
        // Called right after finish() so that these enter and exit animations replace the default
        // ones for this close.
        overridePendingTransition(2130772014, 2130772019);
    }

    protected void showNewPasswordFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, ChangePasswordNewFragment.class, null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole flow; the steps are not on a back stack, so there is no step to
        // return to.
        exitScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_steps);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitScreen();
            }
        });

        // On recreation the fragment manager restores the current step, so adding again here would
        // put a second fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container, ChangePasswordCurrentFragment.class, null)
                    .commit();
        }
    }

    protected void setToolbarTitle(int newTitle) {
        toolbar.setTitle(newTitle);
    }
}
