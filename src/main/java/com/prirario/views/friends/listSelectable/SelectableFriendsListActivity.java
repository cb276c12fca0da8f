/*
 * Shows a single SelectableFriendsFragment inside a one-page ViewPager below a custom toolbar. The
 * toolbar's own TextView holds the title, and updateTitle changes it. The fragment instance is
 * created with the activity and handed to the pager adapter, which returns it for every page.
 */
package com.prirario.views.friends.listSelectable;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.R;

import selectablefriends.SelectableFriendsFragment;

public class SelectableFriendsListActivity extends AppCompatActivity {

    FriendsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    private TextView titleView;
    /**
     * Only safe after onCreate, which binds titleView from the toolbar.
     */
    public void updateTitle(String title)
    {
        titleView.setText(title);
    }


    private SelectableFriendsFragment fragment = new SelectableFriendsFragment();

    @Override
    public void onBackPressed()
    {
        finish();
        // Both zeros turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_selection_activity);

        Toolbar toolbar = findViewById(R.id.fs_toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The built-in title is hidden so that only titleView shows text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Initialize the ViewPager and set the pager adapter:
        pagerAdapter = new FriendsPagerAdapter(getSupportFragmentManager(), fragment);
        viewPager = findViewById(R.id.fs_pager);
        viewPager.setAdapter(pagerAdapter);

    }

    public static class FriendsPagerAdapter extends FragmentPagerAdapter
    {
        private SelectableFriendsFragment fragment;

        public FriendsPagerAdapter(FragmentManager fm, SelectableFriendsFragment fragment)
        {
            super(fm);
            this.fragment = fragment;
        }

        @Override
        public int getCount()
        {
            // Exactly one page, so getItem below is only asked for position 0.
            return 1;
        }

        @Override
        public Fragment getItem(int pos)
        {
            // Returns the same instance for any pos; it is never created here.
            return fragment;
        }
    }
}
