/*
 * Shows a single CategoriesFragment in a one-page ViewPager under a custom toolbar that has its
 * own title TextView. The constructor creates the fragment, and that same instance goes to the
 * pager adapter and receives toolbar taps. onCreate must run before setToolbarTitle, because
 * tvTitle is only looked up there. Back finishes the activity with no exit animation.
 */
package com.prirario.views.challenges.categories;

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

import com.prirario.R;

import categories.CategoriesFragment;

public class ChallengeCategoriesActivity extends AppCompatActivity {

    ViewPager viewPager;
    CategoriesPagerAdapter adapter;
    private CategoriesFragment categoriesFragment;
    private TextView tvTitle;

    public ChallengeCategoriesActivity() {
        // The fragment is created with the activity, so it exists before onCreate hands it to the
        // adapter and to the toolbar listener.
        categoriesFragment = new CategoriesFragment();
    }

    /**
     * Sets the toolbar title.
     *
     * @param title the new title
     */
    public void setToolbarTitle(String title) {
        // tvTitle is null until onCreate has found it in the toolbar.
        tvTitle.setText(title);
    }


    @Override
    public void onBackPressed() {
        finish();

        // Close without an exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pager must show this instance's fragment, so a recreated activity does not restore
        // the previous one.
        super.onCreate(null);

        setContentView(R.layout.activity_challenge_categories);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, this asks for dark navigation-bar icons so they show on a light
            // bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        Toolbar toolbar = findViewById(R.id.categories_toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the toolbar is passed to the fragment with Boolean.TRUE.
                categoriesFragment.onToolbarClick(Boolean.TRUE);
            }
        });
        tvTitle= toolbar.findViewById(R.id.categories_toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The built-in title is hidden so only tvTitle shows text, next to the up arrow enabled
        // above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        adapter = new CategoriesPagerAdapter(getSupportFragmentManager(), categoriesFragment);

        viewPager = findViewById(R.id.categories_pager);
        viewPager.setAdapter(adapter);
    }

    /**
     * Every position returns the one fragment given to the constructor, and getCount is 1, so the
     * pager only ever asks for position 0.
     */
    public static class CategoriesPagerAdapter extends FragmentPagerAdapter {

        private CategoriesFragment fragment;

        public CategoriesPagerAdapter(FragmentManager fm, CategoriesFragment fragment) {
            super(fm);
            this.fragment = fragment;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
