/*
 * Shows a screen with a toolbar, whose custom title view other code sets through
 * `setToolbarTitle`, and a `ViewPager` that holds a single challenge list fragment from the nested
 * adapter. Pressing back closes the screen with its own exit animation.
 */
package com.prirario;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import g3.ChallengeListFragment;

public class UserChallengesSettingsActivity extends AppCompatActivity {
    /**
     * getCount returns 1, and getItem returns a new ChallengeListFragment for any position.
     */
    public static class ChallengesPagerAdapter extends FragmentPagerAdapter {
        public ChallengesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            return new ChallengeListFragment();
        }

    }

    ChallengesPagerAdapter pagerAdapter;
    ViewPager viewPager;

    private TextView titleView;

    /**
     * `titleView` is found in `onCreate`, so calling this earlier would hit a null view.
     */
    public void setToolbarTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Replaces the default exit transition with `anim_no` and `slide_out_top`.
        overridePendingTransition(R.anim.anim_no, R.anim.slide_out_top);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_challenges_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbarTitle);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The adapter uses the activity's own fragment manager, so the pager's page is kept by
        // this activity.
        pagerAdapter = new ChallengesPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
    }


}
