/*
 * Drives CompetitionActivity through Robolectric and checks that its description is shown. It then
 * taps the participate button and waits until the server lists ana as a subscriber and the
 * activity finishes. After that it expects PublicationsActivity to start with the challenge's cid.
 * The test first starts StubServer, resets the Store and signs ana in. It reads the competition
 * straight from the store, so the intent extras and the later checks refer to the same object.
 */
package com.prirario.views.challenges.competition;

import static com.prirario.views.challenges.ChallengeTestHelp.await;
import static com.prirario.views.challenges.ChallengeTestHelp.challenges;
import static com.prirario.views.challenges.ChallengeTestHelp.onServer;
import static com.prirario.views.challenges.ChallengeTestHelp.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.prirario.R;
import com.prirario.views.challenges.publications.PublicationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ChallengeStore;
import stub.Store;
import stub.StubServer;

/** A competition, opened as the challenge screen's subscribe button opens it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionActivityTest {

    @Test
    public void takingPartSubscribesAndOpensThePublications() throws Exception {
        StubServer.start();
        Store.reset();
        Context context = RuntimeEnvironment.getApplication();
        signIn(context, onServer("ana"));
        ChallengeStore.Challenge cup = null;
        // Keeps the last live challenge flagged as a competition; if there is none, cup stays null
        // and the extras below throw NullPointerException.
        for (ChallengeStore.Challenge c : challenges().live()) {
            if (c.competition) {
                cup = c;
            }
        }
        // The lambda in await needs an effectively final variable, and cup is reassigned in the
        // loop, so it is copied here.
        final ChallengeStore.Challenge competition = cup;

        Intent intent = new Intent(context, CompetitionActivity.class);
        intent.putExtra(CompetitionActivity.challengeIdKey, cup.cid);
        intent.putExtra(CompetitionActivity.challengeUidKey, cup.uid);
        // The store's hashtag is sent with a '#' put in front of it.
        intent.putExtra(CompetitionActivity.challengeHashtagKey, "#" + cup.hashtag);
        intent.putExtra(CompetitionActivity.challengeDescriptionKey, cup.description);
        CompetitionActivity activity = Robolectric.buildActivity(CompetitionActivity.class, intent).setup().get();
        assertEquals(cup.description, ((TextView) activity.findViewById(R.id.competition_description)).getText().toString());

        activity.findViewById(R.id.competition_participate).performClick();
        await(() -> competition.subscribers.contains("ana") && activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationsActivity.class.getName(), next.getComponent().getClassName());
        // The cid travels as a string extra, so the store's value is compared through
        // String.valueOf.
        assertEquals(String.valueOf(cup.cid), next.getStringExtra("challenge_cid"));
    }
}
