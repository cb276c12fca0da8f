/*
 * Hosts BirthdayFragment in the container view and adds it only on a fresh start, because after
 * recreation the fragment manager restores the existing fragment and a second add would stack a
 * duplicate.
 */
package com.prirario.views.birthday;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirario.R;

import fragment.BirthdayFragment;

public class BirthdayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthday);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.container, BirthdayFragment.class, null)
                    .commit();
        }
    }
}
