/*
 * Hosts two pages in a ViewPager, friend demands at page 0 and friend search at page 1, each with
 * an action bar tab. Tabs and pager stay in sync both ways: a swipe selects the matching tab, and
 * onTabSelected moves the pager to the tab's position. The intent's "notification_friend_demands"
 * extra is read at creation to open page 0. onTabSelected reads it again to decide which window
 * token hides the keyboard. Back first returns to page 0 and only leaves the activity from there.
 */
package com.prirario.views.friends.search;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import friendsearch.FriendSearchFragment;

import com.prirario.MainActivity;
import com.prirario.R;

public class MainFriendsASFragmentActivity extends FragmentActivity
        implements ActionBar.TabListener
{

    ViewPager viewPager;

    MainPagerAdapter pagerAdapter;

    /**
     * Indexes 0 and 1 are the two icons for the demands tab, picked in onCreate; index 2 is the
     * search tab's icon.
     */
    private int[] tabIcons =
            {
                    R.drawable.incoming_friend_requests,
                    R.drawable.incoming_friend_requests_jammed,
                    R.drawable.search,
            };

    EditText searchField;

    // The intent this activity was launched with:
    private Intent launchIntent;


    @Override
    public void onBackPressed()
    {
        // When the back button is pressed, return to the first page of the view pager:
        if (viewPager.getCurrentItem() != 0)
        {
            // Go to the first page:
            viewPager.setCurrentItem(0, true);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asfragment_main);

        // ActionBar Fragment Support:
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        // Declared final so the page change listener below can select tabs on it.
        final ActionBar actionBar = getActionBar();

        // Specify that tabs will be displayed in the action bar:
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setLogo(getResources().getDrawable(R.drawable.line));

        // The two tabs are added below, in the same order as the pager's pages, so a tab's
        // position equals its page index.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Without this listener a swipe would move the page but leave the old tab highlighted.
        viewPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener()
                {
                    @Override
                    public void onPageSelected(int position)
                    {
                        // When swiping between pages, select the corresponding tab:
                        actionBar.setSelectedNavigationItem(position);
                    }
                }
        );

        // Add 2 tabs, specifying tab's icon and TabListener

        actionBar.addTab(
                actionBar.newTab()
                        .setIcon(tabIcons[MainActivity.isRefreshNeeded() ? 1 : 0])
                        .setTabListener(this));
        // The tab added above shows icon 1 when MainActivity.isRefreshNeeded() returns true, else
        // icon 0; this second tab always uses icon 2 and maps to page 1.
        actionBar.addTab(
                actionBar.newTab()
                        .setIcon(tabIcons[2])
                        .setTabListener(this));

        // Kept in a field so onTabSelected can read the same extra later.
        launchIntent = getIntent();

        if (launchIntent != null)
        {
            String launchExtra = launchIntent.getStringExtra("notification_friend_demands");

            // Only the extra's presence counts; any non-null value sends the pager to page 0.
            if (launchExtra != null) // Go to the friend demand list page
            {
                viewPager.setCurrentItem(0, true);
            }
        }

    }

    /**
     * Also runs after a swipe, because the page listener selects the tab; setting the page it is
     * already on then changes nothing.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab,
                              FragmentTransaction ft)
    {
        // On tab selected show respective fragment view:
        viewPager.setCurrentItem(tab.getPosition());

        // Read back from the pager, so it holds the page just chosen, such as 1 for the search
        // tab.
        int currentItem = viewPager.getCurrentItem();

       // The notification extra also changes keyboard handling. Only on page 0 without it is the
       // keyboard hidden by the search field's window token; otherwise by the window's.
       String launchExtra=null;

        if(launchIntent!=null)
            launchExtra = launchIntent.getStringExtra("notification_friend_demands");

        // Hide keyboard:
        if (currentItem == 0 && launchExtra == null)
        {
            // Looked up among the activity's views; if no view with this id exists yet, it is null
            // and no keyboard is hidden on this path.
            searchField = findViewById(R.id.friendSearchBox);

            if (searchField != null)
            {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        }
        else
        {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            // HIDE_NOT_ALWAYS keeps a keyboard that was opened with SHOW_FORCED on screen.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Reselecting the current tab needs no action, since the pager is already on that page.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction ft) {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction ft)
    {
    }

    public static class MainPagerAdapter extends FragmentPagerAdapter
    {
        public MainPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the two tabs added in onCreate, or a tab position would point at a page
            // that does not exist.
            return 2; //number of available pages to show (FragmentPageAdapter)
        }

        @Override
        public Fragment getItem(int i)
        {
            switch (i)
            {
                case 0:
                    // FragmentPagerAdapter calls getItem only when it holds no fragment for a
                    // position, so a new instance here is created once per page.
                    return new FriendDemandsFragment();

                case 1:
                    return new FriendSearchFragment();

                // Any index other than 0 or 1 also gets a search fragment, though getCount never
                // allows one.
                default:
                    return new FriendSearchFragment();
            }

        }
    }

}
