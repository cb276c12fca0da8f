/*
 * Robolectric test of UserChallengesSettingsActivity, with challenges set up directly in the stub
 * server's ChallengeStore for the signed-in user alice. The list must hold only the challenges
 * alice created, and the counter must match. A row click must start PublicationsActivity for that
 * challenge, and the delete button with its dialog must remove the challenge on the server and
 * from the list.
 */
package g3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.MainScreenSession;
import com.prirario.R;
import com.prirario.UserChallengesSettingsActivity;
import com.prirario.views.challenges.publications.PublicationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ChallengeStore;
import stub.Store;

/**
 * Job 8, my challenges (UserChallengesSettingsActivity): the user's own challenges from the
 * server with the created / accepted counter; a row opens its challenge; delete removes it on the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class MyChallengesTest {

    @Test
    public void ownChallengesWithTheirCounterOpenAndDelete() throws Exception {
        MainScreenSession.signIn("alice");
        ChallengeStore store = Store.get().challenges;
        // Two challenges are created by alice and one by bob. alice subscribes to Second and to
        // bob's Theirs, so only Mine and Second are her own, and two are accepted.
        ChallengeStore.Challenge mine = store.newChallenge("alice", "Mine", "My first", 1, ChallengeStore.now());
        store.newChallenge("alice", "Second", "", 1, ChallengeStore.now()).subscribers.add("alice");
        store.newChallenge("bob", "Theirs", "", 1, ChallengeStore.now()).subscribers.add("alice");

        UserChallengesSettingsActivity activity = Robolectric.buildActivity(UserChallengesSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_publications);
        MainScreenSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TextView counter = activity.findViewById(R.id.textview_show_challenges_per_user);
        // Two created and two accepted give "2 / 2".
        assertEquals("2 / 2", counter.getText().toString());

        ListAdapter rows = list.getAdapter();
        // The test does not rely on the row order, so it finds the row whose hashtag reads "#Mine"
        // by checking row 0.
        int row = ((TextView) rows.getView(0, null, list).findViewById(R.id.textView_item_challenge_status_hashtag))
                .getText().toString().equals("#Mine") ? 0 : 1;
        View view = rows.getView(row, null, list);
        view.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationsActivity.class.getName(), opened.getComponent().getClassName());
        // The challenge id is passed as a string extra holding the decimal text of mine.cid.
        assertEquals(String.valueOf(mine.cid), opened.getStringExtra("challenge_cid"));

        view.findViewById(R.id.imageButton_item_challenge_status_delete).performClick();
        // The delete dialog's first item is chosen and the positive button confirms it. The wait
        // then needs both the server's deleted flag and a single remaining row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenSession.waitFor(() -> mine.deleted && list.getAdapter().getCount() == 1);
    }
}
