/*
 * Robolectric test of the blocked-users screen against the stub server. The store is reset, ann is
 * signed in, and eve is put in ann's blocked set. The test waits for the list to load, checks its
 * single row, then opens that user's profile dialog from the row and unblocks her through it. It
 * ends by waiting until the server no longer records the block.
 */
package com.prirario.views.friends.blocked;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.Store;
import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static stub.UserFixtures.signIn;
import static stub.UserFixtures.user;
import static stub.UserFixtures.waitFor;

@RunWith(RobolectricTestRunner.class)
public class Activity_Friends_BlockedTest {

    @Before
    public void setUp() throws Exception {
        Store.reset();
        StubServer.start();
    }

    /** Blocked users: the list of the users ann blocked; the profile dialog unblocks one. */
    @Test
    public void listsBlockedUsersAndUnblocksOne() throws Exception {
        signIn("ann");
        user("eve");
        // Writes the block straight into the server store, so the screen must fetch it rather than
        // see it from a local action.
        Store.get().friends.blockedBy("ann").add("eve");

        Activity_Friends_Blocked activity = Robolectric.buildActivity(Activity_Friends_Blocked.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_blocked_friends);
        // The adapter is attached or filled asynchronously; exactly one row means only eve came
        // back.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("@eve", ((TextView) row.findViewById(R.id.val_friend_pseudo_blocked)).getText().toString());

        // Tapping the row opens a profile dialog, taken below as the latest dialog.
        row.findViewById(R.id.linearlayout_friends_blocked).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        TextView status = profile.findViewById(R.id.challenge_dialog_status);
        // The dialog loads the relation asynchronously; the button is pressed only once the status
        // shows the removed state.
        waitFor(() -> status.getText().toString().equals(activity.getString(R.string.challenge_status_removed)));
        // The favorite button asks for confirmation, and the following statement presses that
        // alert's positive button.
        profile.findViewById(R.id.challenge_dialog_favorite_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The unblock is a server request, so the test polls the store until ann no longer blocks
        // eve.
        waitFor(() -> !Store.get().friends.blocks("ann", "eve"));
    }
}
