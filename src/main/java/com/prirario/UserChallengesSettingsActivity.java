package com.prirario;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.O_2;
import androidx.viewpager.widget.ViewPager;

import userchallenges.UserChallengesFragment;

public class UserChallengesSettingsActivity extends AppCompatActivity {
    /**
     * c returns 1, and m returns a new UserChallengesFragment for any position.
     */
    public static class ChallengesPagerAdapter extends O_2 {
        public ChallengesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int c() {
            return 1;
        }

        @Override
        public Fragment m(int position) {
            return new UserChallengesFragment();
        }

    }

    ChallengesPagerAdapter pagerAdapter;
    ViewPager viewPager;

    private TextView titleView;

    /**
     * titleView stays null until onCreate has run.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Finishes with anim_no and slide_out_top in place of the default transition.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.slide_out_top);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_challenges_settings);

        if (Build.VERSION.SDK_INT >= 26) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbarTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().s(true);
        getSupportActionBar().t(true);
        getSupportActionBar().u(false);

        // The adapter receives the activity's fragment manager, so its pages belong to this
        // activity.
        pagerAdapter = new ChallengesPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
    }


}
