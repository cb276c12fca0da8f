/*
 * Opens PublicationsActivity for a challenge owned by olga while ana, one of its subscribers, is
 * signed in. The test then drives the owner's profile dialog from no friendship to asked to
 * blocked. The ChallengeTestHelp helpers create the server users and the challenge and write ana's
 * device session. Each step's result arrives from StubServer asynchronously, so await polls until
 * the screen or the dialog shows the expected text.
 */
package app.challenge;

import static com.prirario.views.challenges.ChallengeTestHelp.await;
import static com.prirario.views.challenges.ChallengeTestHelp.challengeWith;
import static com.prirario.views.challenges.ChallengeTestHelp.onServer;
import static com.prirario.views.challenges.ChallengeTestHelp.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.prirario.R;
import com.prirario.views.challenges.publications.PublicationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ChallengeStore;
import stub.Store;
import stub.StubServer;

/** The profile dialog, opened on the name of a challenge's owner on the challenge screen. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeDialogTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The dialog's status line, whose text shows the current friendship state.
     */
    private String status(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.challenge_dialog_status)).getText().toString();
    }

    @Test
    public void asksTheOwnerToBeAFriendThenBlocksHer() throws Exception {
        onServer("olga");
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "olga", 1);
        // ana is made a subscriber so she can open the challenge as a participant.
        clouds.subscribers.add("ana");
        signIn(context, onServer("ana"));

        // The activity takes the same extras a feed row sends: the cid as text and the hashtag
        // including the #.
        Intent intent = new Intent(context, PublicationsActivity.class);
        intent.putExtra("challenge_cid", String.valueOf(clouds.cid));
        intent.putExtra("challenge_hashtag", "#Clouds");
        PublicationsActivity activity = Robolectric.buildActivity(PublicationsActivity.class, intent).setup().get();
        TextView owner = activity.findViewById(R.id.text_desc_hashtag);
        // Waits for the challenge to load and show its owner as "@olga" before tapping the name.
        await(() -> owner.getText().toString().equals("@olga"));

        owner.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("@olga", ((TextView) dialog.findViewById(R.id.challenge_dialog_hashtag)).getText().toString());
        // not friends yet: a tap on the dialog asks her
        await(() -> status(dialog).equals(context.getString(R.string.challenge_status_temporary)));
        dialog.findViewById(R.id.challenge_dialog_layout).performClick();
        await(() -> status(dialog).equals(context.getString(R.string.challenge_status_confirm)));
        assertTrue(Store.get().friends.asked("ana", "olga"));

        // the block button, confirmed
        dialog.findViewById(R.id.challenge_dialog_favorite_button).performClick();
        // Blocking is confirmed in a second dialog. Its positive button applies the block, and the
        // profile dialog's status switches to removed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> status(dialog).equals(context.getString(R.string.challenge_status_removed)));
        assertTrue(Store.get().friends.blocks("ana", "olga"));
    }
}
