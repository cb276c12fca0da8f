/*
 * Covers the notifications tab of MainActivity against the stub notification store. Each test
 * signs alice in and seeds notifications through NotificationEndpoints. It then opens the tab with
 * selectTab and waits on the list adapter, the shown fragment or the store, because every answer
 * arrives asynchronously. Rows are built straight from the list's adapter and clicked. Each tap's
 * effect is read from the bottom navigation, the next started activity or the fragment manager.
 * The last two tests check the error display for an unreadable list and the sign-out dialog for a
 * refused token.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prirario.MainActivity;
import com.prirario.MainScreenSession;
import com.prirario.R;
import com.prirario.views.challenges.publications.PublicationsActivity;
import com.prirario.views.friends.search.MainFriendsASFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.challenge.UserSession;
import best.BestChallengeFragment;
import stub.NotificationEndpoints;
import stub.NotificationStore;
import stub.Store;

/**
 * Job 6, the notifications tab: the server's list, marked read on the server when the tab is
 * selected; then the rules: which notification opens what, and the server's sign-out code.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Returns the first added, non-hidden fragment, or null. Hidden tabs stay added and are
     * skipped.
     */
    private static Fragment shown(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    private static ListAdapter rows(MainActivity activity) {
        // Null until the tab's list has an adapter, which is why callers check before counting.
        return ((ListView) activity.findViewById(R.id.listViewNotifications)).getAdapter();
    }

    /** Selects the notifications tab and waits for count rows. */
    private static MainActivity openTab(int count) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectTab(R.id.nav_notifications);
        // Waits for exactly count rows, so a list with more rows keeps waiting.
        MainScreenSession.waitFor(() -> rows(activity) != null && rows(activity).getCount() == count);
        return activity;
    }

    private static void tap(MainActivity activity, int row) {
        ListView list = activity.findViewById(R.id.listViewNotifications);
        // Builds a fresh row from the adapter and clicks it directly, so the list need not have
        // laid it out.
        rows(activity).getView(row, null, list).performClick();
    }

    @Test
    public void tabListsTheServersNotificationsAndMarksThemRead() throws Exception {
        MainScreenSession.signIn("alice");
        NotificationEndpoints.add("alice", "5", "", "bob");
        NotificationEndpoints.add("alice", "6", "", "carol");

        MainActivity activity = openTab(2);
        assertTrue(shown(activity) instanceof NotificationsFragment);
        // Passes only when every stored notification of alice has read set. With none stored it
        // would pass at once.
        MainScreenSession.waitFor(() -> {
            for (NotificationStore.Notification n : Store.get().notifications.of("alice")) {
                if (!n.read) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void eachNotificationOpensWhatItNames() throws Exception {
        MainScreenSession.signIn("alice");
        // newest first: row 0 is the last added
        NotificationEndpoints.add("alice", "2", "7&#Sunset", "bob");               // row 5
        // For this code the cid is the second data field, after the message, giving 8. The code-2
        // row above has its cid first, giving 7.
        NotificationEndpoints.add("alice", "0", "Look at #Rain&8&#Rain", "prirario"); // row 4
        NotificationEndpoints.add("alice", "5", "", "bob");                        // row 3
        NotificationEndpoints.add("alice", "6", "", "carol");                      // row 2
        NotificationEndpoints.add("alice", "1", "x&#Top", "prirario");             // row 1
        NotificationEndpoints.add("alice", "10", "You won #Cup&9&#Cup", "prirario"); // row 0

        MainActivity activity = openTab(6);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);

        tap(activity, 5);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationsActivity.class.getName(), opened.getComponent().getClassName());
        // The data is split on &, so in "7&#Sunset" 7 becomes the cid and #Sunset the hashtag.
        assertEquals("7", opened.getStringExtra("challenge_cid"));
        assertEquals("#Sunset", opened.getStringExtra("challenge_hashtag"));

        tap(activity, 4);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("8", opened.getStringExtra("challenge_cid"));

        tap(activity, 3);
        // Tapping row 3 switches tabs instead of starting an activity.
        MainScreenSession.waitFor(() -> nav.getSelectedItemId() == R.id.nav_friends);

        // Each tap leaves the notifications tab, so the tab is selected again and awaited before
        // the next tap.
        activity.selectTab(R.id.nav_notifications);
        MainScreenSession.waitFor(() -> shown(activity) instanceof NotificationsFragment);
        tap(activity, 2);
        MainScreenSession.waitFor(() -> nav.getSelectedItemId() == R.id.nav_friends);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainFriendsASFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // Row 2 also switches to friends, and it starts the friend search activity with the
        // demands extra set to 1.
        assertEquals("1", opened.getStringExtra("notification_friend_demands"));

        activity.selectTab(R.id.nav_notifications);
        MainScreenSession.waitFor(() -> shown(activity) instanceof NotificationsFragment);
        tap(activity, 1);
        MainScreenSession.waitFor(() -> shown(activity) instanceof BestChallengeFragment);
        // again, from the notifications tab (the best challenge stays added until discover)
        activity.selectTab(R.id.nav_friends);
        activity.selectTab(R.id.nav_notifications);
        MainScreenSession.waitFor(() -> shown(activity) instanceof NotificationsFragment);
        tap(activity, 1);
        MainScreenSession.waitFor(() -> shown(activity) instanceof BestChallengeFragment);

        tap(activity, 0);
        // Row 0 shows a bottom sheet, found through its tag in the fragment manager.
        MainScreenSession.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("WonModalBottomSheet") != null);
    }

    @Test
    public void anUnreadableListEndsTheSpinnerWithTheError() throws Exception {
        MainScreenSession.signIn("alice");
        // a notification without its data field
        NotificationEndpoints.add("alice", "5", null, "bob");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectTab(R.id.nav_notifications);
        MainScreenSession.waitFor(() -> shown(activity) instanceof NotificationsFragment);
        View screen = shown(activity).requireView();
        // The empty view appearing shows that the list answer was handled as an error.
        MainScreenSession.waitFor(() -> screen.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.notifications_error_empty),
                ((TextView) screen.findViewById(R.id.emptyMessage)).getText().toString());
        // The spinner must be stopped, not left running after the failure.
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.activity_notification_swipeRefresh)).isRefreshing());
    }

    @Test
    public void aSessionTheServerRefusesIsSignedOut() throws Exception {
        Store.User alice = MainScreenSession.signIn("alice");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server's token changes after the activity is built, so the token the app saved no
        // longer matches.
        alice.token = "another-token";
        activity.selectTab(R.id.nav_notifications);
        // Waits for an alert dialog whose message is the invalid-session string, not just any
        // dialog.
        MainScreenSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.notifications_invalid_session)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming finishes the activity and clears the stored username.
        MainScreenSession.waitFor(activity::isFinishing);
        assertNull(new UserSession(activity).getUsername());
    }
}
