/*
 * Drives MainActivity under Robolectric, with a fresh user signed in through MainScreenSession
 * before every test. shown treats the first added, non-hidden fragment as the current tab.
 * startWith builds the activity with the four extras the start screen forwards, and started
 * consumes the activity's recorded starts until one names the wanted class. Tab switches and
 * server answers are awaited by polling the main looper, so the fragment checks see transactions
 * that have already run.
 */
package com.prirario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prirario.views.challenges.publications.PublicationsActivity;
import com.prirario.views.friends.search.MainFriendsASFragmentActivity;
import com.prirario.views.messaging.views.Messaging.MessagingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import app.friends.FriendRequestsFragment;
import app.notifications.NotificationsFragment;
import app.settings.SettingsFragment;
import best.BestChallengeFragment;

/**
 * Job 1 of the main screen: five tabs in menu order, each showing its screen; reselecting reloads;
 * back returns to the first tab; the start screen's extras open what they name.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void signIn() throws Exception {
        MainScreenSession.signIn("alice");
    }

    /**
     * Returns the first fragment in the manager's list order that is added and not hidden, or null
     * if there is none.
     */
    private static Fragment shown(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void tabsShowTheirScreensAndBackReturnsToTheFeed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        Menu menu = nav.getMenu();
        // This is the expected menu order. Checking the size first means a sixth item would fail
        // the test even though the loop only reads five.
        int[] order = {R.id.nav_challenges, R.id.nav_friends, R.id.nav_challenges_global, R.id.nav_notifications, R.id.nav_settings};
        assertEquals(5, menu.size());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], menu.getItem(i).getItemId());
        }
        // Two ChallengesFragment classes exist in different packages: app.ads.ui is the first tab
        // and app.ui.challenges is the discover tab. Fully qualified names keep the checks apart.
        assertTrue(shown(activity) instanceof app.ads.ui.ChallengesFragment);

        activity.selectTab(R.id.nav_friends);
        MainScreenSession.waitFor(() -> shown(activity) instanceof FriendRequestsFragment);
        activity.selectTab(R.id.nav_challenges_global);
        MainScreenSession.waitFor(() -> shown(activity) instanceof app.ui.challenges.ChallengesFragment);
        activity.selectTab(R.id.nav_notifications);
        MainScreenSession.waitFor(() -> shown(activity) instanceof NotificationsFragment);
        activity.selectTab(R.id.nav_settings);
        MainScreenSession.waitFor(() -> shown(activity) instanceof SettingsFragment);

        // From the fifth tab, a single back goes straight to the first tab rather than back
        // through the tabs visited.
        activity.onBackPressed();
        MainScreenSession.waitFor(() -> shown(activity) instanceof app.ads.ui.ChallengesFragment);
        assertEquals(R.id.nav_challenges, nav.getSelectedItemId());

        // on the first tab: one back reloads (and says so), a second one within 2 s leaves
        activity.onBackPressed();
        // Both backs run without advancing the looper clock, so the second always lands inside the
        // window and finishes the activity.
        assertEquals(activity.getString(R.string.press_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScreenRecreatedFromSavedStateShowsAndReloadsItsOwnTabs() throws Exception {
        // setup runs create, start and resume. recreate then destroys this instance and builds a
        // new one from its saved state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().selectTab(R.id.nav_friends);
        MainScreenSession.waitFor(() -> shown(controller.get()) instanceof FriendRequestsFragment);

        // The recreated instance must still show the friends fragment when its tab is selected,
        // and return to the first tab on back.
        MainActivity activity = controller.recreate().get();
        activity.selectTab(R.id.nav_friends);
        MainScreenSession.waitFor(() -> shown(activity) instanceof FriendRequestsFragment);
        activity.onBackPressed();
        MainScreenSession.waitFor(() -> shown(activity) instanceof app.ads.ui.ChallengesFragment);
        // on the first tab, back reloads the feed shown
        activity.onBackPressed();
        // The refresh indicator turning off means the reload's answer has arrived. The toast then
        // shows that back took the reload path instead of leaving.
        MainScreenSession.waitFor(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                activity.findViewById(R.id.swipeContainer)).isRefreshing());
        assertEquals(activity.getString(R.string.press_back), ShadowToast.getTextOfLatestToast());
    }

    /**
     * won is put in as a boolean, the type the splash screen hands on. A null cid or hashtag is
     * stored as a null string extra.
     */
    private static MainActivity startWith(String type, String cid, String hashtag, boolean won) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notification_type", type)
                .putExtra("challenge_id", cid)
                .putExtra("challenge_hashtag", hashtag)
                .putExtra("is_won_notification", won);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The started activity of class name among those the activity started (the permission request aside). */
    private static Intent started(MainActivity activity, Class<?> screen) {
        // Each getNextStartedActivity call removes one intent, so starts before the match are
        // thrown away. A later call for the same class needs a start recorded after this one.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        // This is reached when the queue runs empty without any start naming the class.
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    @Test
    public void extrasFromTheStartScreenOpenWhatTheyName() throws Exception {
        // For messaging, only the start of MessagingActivity is checked, not which tab is shown.
        MainActivity activity = startWith("messaging", null, null, false);
        started(activity, MessagingActivity.class);

        activity = startWith("friends", null, null, false);
        assertTrue(shown(activity) instanceof FriendRequestsFragment);

        // A friend demand both shows the friends tab and starts the friend search screen with the
        // string extra "1".
        activity = startWith("friend_demand", null, null, false);
        assertTrue(shown(activity) instanceof FriendRequestsFragment);
        assertEquals("1", started(activity, MainFriendsASFragmentActivity.class).getStringExtra("notification_friend_demands"));

        activity = startWith("bestChallenge", null, null, false);
        // waitFor idles the main looper before testing the condition, so a condition that is
        // always true still runs the pending work once before the fragment check.
        MainScreenSession.waitFor(() -> true);
        assertTrue(shown(activity) instanceof BestChallengeFragment);

        // The hashtag keeps its "#". The publications intent is checked only for the id, under the
        // key challenge_cid.
        activity = startWith("challenge", "12", "#Sunset", false);
        Intent challenge = started(activity, PublicationsActivity.class);
        assertEquals("12", challenge.getStringExtra("challenge_cid"));

        // a won challenge: the sheet, whose button opens the challenge
        MainActivity wonActivity = startWith("challenge", "12", "#Sunset", true);
        // The wait needs both the fragment found by its tag and its dialog, since the dialog
        // exists only once the fragment has been shown.
        MainScreenSession.waitFor(() -> wonActivity.getSupportFragmentManager().findFragmentByTag("WonModalBottomSheet") != null
                && ((DialogFragment) wonActivity.getSupportFragmentManager().findFragmentByTag("WonModalBottomSheet")).getDialog() != null);
        DialogFragment sheet = (DialogFragment) wonActivity.getSupportFragmentManager().findFragmentByTag("WonModalBottomSheet");
        sheet.getDialog().findViewById(R.id.won_open_button).performClick();
        // Any earlier publications start would still be in the queue, so this search accepts
        // whichever publications start comes first, not necessarily the one from the button.
        challenge = started(wonActivity, PublicationsActivity.class);
        assertEquals("12", challenge.getStringExtra("challenge_cid"));
    }
}
