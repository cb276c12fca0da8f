/*
 * Robolectric tests for choosing friends to invite into a challenge. Helpers seed ann, her
 * challenge and a numbered set of friends on the stub server, then open the screen with the
 * challenge hashtag and wait for the list. Ticks are simulated by clicking adapter rows, and the
 * send menu item triggers the invitation. Outcomes are read from toasts, from whether the activity
 * finishes, and from the notifications each friend holds in the store.
 */
package com.prirario.views.friends.listSelectable;

import android.content.Intent;
import android.widget.ListView;

import com.prirario.R;

import selectablefriends.SelectableFriendsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.ChallengeStore;
import stub.Store;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static stub.UserFixtures.signIn;
import static stub.UserFixtures.user;
import static stub.UserFixtures.waitFor;

@RunWith(RobolectricTestRunner.class)
public class SelectableFriendsListActivityTest {

    @Before
    public void setUp() throws Exception {
        Store.reset();
        StubServer.start();
    }

    @After
    public void tearDown() {
        // selectedIds is static, so without clearing it the ticks from one test would carry into
        // the next.
        SelectableFriendsFragment.selectedIds.clear();
    }

    /** ann, her challenge #sunset, and her friends friend00, friend01, ... (listed in this order) */
    private static void friends(int count) {
        signIn("ann");
        // The hashtag "sunset" is the one the open helper passes in the intent extra.
        Store.get().challenges.newChallenge("ann", "sunset", "Red skies", 1, ChallengeStore.now());
        for (int i = 0; i < count; i++) {
            // %02d zero-pads the index, so the names friend00 to friend20 sort in the same order
            // they were created, e.g. friend09 before friend10.
            user(String.format("friend%02d", i));
            Store.get().friends.befriend("ann", String.format("friend%02d", i));
        }
    }

    private static SelectableFriendsListActivity open(int friendCount) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectableFriendsListActivity.class);
        intent.putExtra(SelectableFriendsFragment.challengeHashtagKey, "sunset");
        SelectableFriendsListActivity activity = Robolectric.buildActivity(SelectableFriendsListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listItemsView);
        // the list also holds its loading footer
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == friendCount + 1);
        return activity;
    }

    /** Taps the rows of the first count friends, as a user ticks them. */
    private static void tick(SelectableFriendsListActivity activity, int count) {
        ListView list = activity.findViewById(R.id.listItemsView);
        for (int i = 0; i < count; i++) {
            // Each new row view is clicked as if the user ticked it; the selection is recorded
            // through the row's click handling.
            list.getAdapter().getView(i, null, list).performClick();
        }
    }

    private static void send(SelectableFriendsListActivity activity) {
        // Fires the toolbar's send action as a tap on it would.
        shadowOf(activity).clickMenuItem(R.id.action_send);
    }

    /** Invite friends: two ticked friends are invited into the challenge, and the screen closes. */
    @Test
    public void invitesTheTickedFriends() throws Exception {
        friends(3);
        SelectableFriendsListActivity activity = open(3);
        tick(activity, 2);
        send(activity);

        // The screen finishes after a successful send, so isFinishing marks that the invitations
        // went out.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.message_invitation_sent), ShadowToast.getTextOfLatestToast());
        // The first two rows were ticked, so only friend00 and friend01 get one notification each.
        assertEquals(1, Store.get().notifications.of("friend00").size());
        assertEquals(1, Store.get().notifications.of("friend01").size());
        assertEquals(0, Store.get().notifications.of("friend02").size());
    }

    /** 1 to 20 friends: none ticked or 21 ticked sends nothing; 20 are sent. */
    @Test
    public void sendsOnlyOneToTwentyFriends() throws Exception {
        friends(21);
        SelectableFriendsListActivity activity = open(21);

        // With nothing ticked, send only shows a toast.
        send(activity);
        assertEquals(activity.getString(R.string.message_no_user_selected), ShadowToast.getTextOfLatestToast());

        tick(activity, 21);
        send(activity);
        // 21 ticks are over the limit: a toast appears, the screen stays open and no one is
        // invited.
        assertEquals(activity.getString(R.string.message_too_much_friends_invites), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, Store.get().notifications.of("friend00").size());

        ListView list = activity.findViewById(R.id.listItemsView);
        // Clicking row 20 again unticks friend20, leaving rows 0 to 19, exactly 20 friends.
        list.getAdapter().getView(20, null, list).performClick();
        send(activity);
        waitFor(activity::isFinishing);
        // friend19, the last of the 20 kept, is invited; friend20, unticked, is not.
        assertEquals(1, Store.get().notifications.of("friend19").size());
        assertEquals(0, Store.get().notifications.of("friend20").size());
    }
}
