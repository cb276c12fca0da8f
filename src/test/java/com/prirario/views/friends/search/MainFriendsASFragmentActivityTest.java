/*
 * Robolectric tests for the friends screen with a pager: page 0 lists incoming friend requests and
 * page 1 searches users by name. Users and requests are seeded straight into the stub server's
 * store after ann signs in. A second test opens the screen from a friend-request notification and
 * steps through the tabs, checking that the soft keyboard stays hidden.
 */
package com.prirario.views.friends.search;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Store;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static stub.UserFixtures.signIn;
import static stub.UserFixtures.user;
import static stub.UserFixtures.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MainFriendsASFragmentActivityTest {

    @Before
    public void setUp() throws Exception {
        Store.reset();
        StubServer.start();
    }

    /**
     * Builds a fresh view for position 0 and returns the text of the given child, since row
     * layouts differ between the two lists.
     */
    private static String firstRow(ListView list, int textId) {
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /**
     * Friend requests and search: page 0 lists the requests ann received; page 1 finds users
     * by name.
     */
    @Test
    public void listsFriendRequestsAndSearchesUsers() throws Exception {
        signIn("ann");
        user("bob");
        user("carla");
        // bob's request to ann is seeded in the server store, so page 0 must fetch it.
        Store.get().friends.demandsTo("ann").add("bob");

        MainFriendsASFragmentActivity activity = Robolectric.buildActivity(MainFriendsASFragmentActivity.class).setup().get();
        ListView demands = activity.findViewById(R.id.friend_demands_list);
        waitFor(() -> demands.getAdapter() != null && demands.getAdapter().getCount() == 1);
        assertEquals("@bob", firstRow(demands, R.id.val_friend_pseudo_blocked));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        EditText searchBox = activity.findViewById(R.id.friendSearchBox);
        // "carl" is a prefix of carla and matches neither bob nor ann, so exactly one result is
        // expected.
        searchBox.setText("carl");
        ListView results = activity.findViewById(R.id.search_list);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        assertEquals("@carla", firstRow(results, R.id.usertxt));
    }

    /** Opened from the friend request notification, no tab brings up the keyboard. */
    @Test
    public void openedFromTheNotificationNoTabShowsTheKeyboard() throws Exception {
        signIn("ann");
        Context context = RuntimeEnvironment.getApplication();
        // The extra marks the start as coming from the notification; the test only sets it to "1".
        Intent start = new Intent(context, MainFriendsASFragmentActivity.class).putExtra("notification_friend_demands", "1");
        MainFriendsASFragmentActivity activity = Robolectric.buildActivity(MainFriendsASFragmentActivity.class, start).setup().get();
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Tab 1 is selected first and then tab 0, and the keyboard is checked after each switch.
        for (int tab : new int[]{1, 0}) {
            activity.getActionBar().setSelectedNavigationItem(tab);
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
        }
    }
}
