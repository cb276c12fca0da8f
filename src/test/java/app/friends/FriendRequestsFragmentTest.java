/*
 * Drives the friends tab of MainActivity against the stub server and store. setUp empties the
 * store before starting the server. Each test signs ann in, builds the activity, selects the
 * friends tab through the bottom navigation and waits for the friends list view to exist. The
 * first test reads a row, the add button's drawable, the profile dialog and the next started
 * activity. The second rebuilds the tab's view and counts menu_ok items in a newly filled options
 * menu.
 */
package app.friends;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prirario.MainActivity;
import com.prirario.R;
import com.prirario.views.friends.search.MainFriendsASFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.Store;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stub.UserFixtures.signIn;
import static stub.UserFixtures.user;
import static stub.UserFixtures.waitFor;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsFragmentTest {

    @Before
    public void setUp() throws Exception {
        Store.reset();
        StubServer.start();
    }

    /**
     * Friends tab: ann's friends are listed, a tap opens the profile dialog, and the add button,
     * which shows the one pending request, opens the friend requests and search.
     */
    @Test
    public void listsFriendsAndOpensRequests() throws Exception {
        signIn("ann");
        // bob and carl exist as users. bob becomes ann's friend, and carl's request waits among
        // ann's demands.
        user("bob");
        user("carl");
        Store.get().friends.befriend("ann", "bob");
        Store.get().friends.demandsTo("ann").add("carl");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_friends);
        waitFor(() -> activity.findViewById(R.id.friendsListView) != null);
        ListView list = activity.findViewById(R.id.friendsListView);
        // the friend and the list's footer
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // A fresh row for position 0, built straight from the adapter with no convertView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("@bob", ((TextView) row.findViewById(R.id.friends_list_pseudo)).getText().toString());
        ImageButton add = activity.findViewById(R.id.fragment_friends_add_button);
        // Robolectric records the resource a drawable was created from, which tells which icon the
        // button shows.
        assertEquals(R.drawable.ic_action_add_person_1, shadowOf(add.getDrawable()).getCreatedFromResId());

        row.performClick();
        // The tap opens a dialog. The latest dialog is the profile, and its hashtag field holds
        // the friend's name.
        Dialog profile = ShadowDialog.getLatestDialog();
        assertEquals("@bob", ((TextView) profile.findViewById(R.id.challenge_dialog_hashtag)).getText().toString());

        add.performClick();
        // The add button starts another activity rather than switching fragments inside this one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainFriendsASFragmentActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Opened for a challenge, the friends tab offers one "OK", also after its view is made again.
     */
    @Test
    public void offersOneChallengeOkAfterItsViewIsMadeAgain() throws Exception {
        signIn("ann");
        // These two extras make the activity count as opened for a challenge, which is the case
        // that offers the OK item.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("challenge_hashtag", "#sun").putExtra("challenge_description", "Sun");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_friends);
        waitFor(() -> activity.findViewById(R.id.friendsListView) != null);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The tab's fragment is tagged with its tab index as a string.
        Fragment friends = fragments.findFragmentByTag(MainActivity.MainTab.FRIENDS.getIndex().toString());
        // Detaching and then attaching, each committed at once, destroys and recreates the
        // fragment's view while keeping the same instance.
        fragments.beginTransaction().detach(friends).commitNow();
        fragments.beginTransaction().attach(friends).commitNow();

        // A new MenuBuilder is filled through the activity's panel-menu callback, which also
        // reaches its fragments, so every item they add lands here.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        int oks = 0;
        for (int i = 0; i < menu.size(); i++) {
            // Counts the items whose id is menu_ok. A duplicate added by the recreated view would
            // make the count 2.
            oks += menu.getItem(i).getItemId() == R.id.menu_ok ? 1 : 0;
        }
        assertEquals(1, oks);
    }
}
