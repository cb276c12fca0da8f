/*
 * Runs a two-step email change inside one fragment container. On first creation it adds the
 * password step, and that fragment calls showNewEmailFragment to swap in the new-email step once
 * the server accepts the password. Each step sets its own toolbar title through setToolbarTitle.
 * The toolbar's navigation button and the back key both finish the activity instead of stepping
 * back between fragments.
 */
package com.prirario.views.changeEmail;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.prirario.R;

public class ChangeEmailActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;

    private void exitScreen() {
        finish();
        // Called right after finish() so that these enter and exit animations replace the default
        // ones for this close.
        overridePendingTransition(2130772014, 2130772019);
    }

    protected void showNewEmailFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container, ChangeEmailNewEmailFragment.class, null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole flow; no step is put on the back stack, so there would be nothing
        // to pop anyway.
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

        // The step is added only on first creation; after recreation the fragment manager restores
        // whichever step was showing, and adding again would stack a second fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment_container, ChangeEmailPasswordFragment.class, null)
                    .commit();
        }
    }

    protected void setToolbarTitle(int newTitle) {
        toolbar.setTitle(newTitle);
    }
}
