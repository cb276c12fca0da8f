/*
 * Robolectric test of the hidden-players screen: ann hides bob and carl in the stub store, the
 * list loads both, and tapping "show again" on bob's row removes him. The test then checks both
 * the store and the remaining row.
 */
package com.prirario.views.hiddenUsers;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Store;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static stub.UserFixtures.signIn;
import static stub.UserFixtures.user;
import static stub.UserFixtures.waitFor;

@RunWith(RobolectricTestRunner.class)
public class HiddenUsersActivityTest {

    @Before
    public void setUp() throws Exception {
        Store.reset();
        StubServer.start();
    }

    /** Hidden players: the list of the players ann hid; "show again" shows one again. */
    @Test
    public void listsHiddenPlayersAndShowsOneAgain() throws Exception {
        Store.User ann = signIn("ann");
        user("bob");
        user("carl");
        // Hidden users live on the server-side user record, so the screen has to load them.
        ann.hiddenUsers.add("bob");
        ann.hiddenUsers.add("carl");

        HiddenUsersActivity activity = Robolectric.buildActivity(HiddenUsersActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.hidden_users_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row order is not assumed, so bob's position is found by matching the name shown in each
        // row.
        int bob = -1;
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.hidden_user_name)).getText().toString().equals("@bob")) {
                bob = i;
            }
        }
        // Clicks the show-again control inside bob's row, not the whole row.
        list.getAdapter().getView(bob, null, list).findViewById(R.id.hidden_user_show).performClick();

        // The list shrinking to one row shows that the screen applied the server's answer.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(ann.hiddenUsers.contains("bob"));
        assertEquals("@carl", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.hidden_user_name)).getText().toString());
    }
}
