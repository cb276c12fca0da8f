/*
 * Signs ana in, adds her to the live corporate challenge's subscribers and moves its end into the
 * past. It then opens CorporateChallengeFeedbackActivity with the challenge uid under the
 * 'challengeUID' extra. Submitting with nothing answered must give the incomplete toast. After
 * both radio groups, the theme details and the rating are filled in, the activity must finish and
 * the store must list ana among those who gave feedback. The first stored feedback must also hold
 * the answers.
 */
package com.prirario.views.challenges.corporate;

import static com.prirario.views.challenges.ChallengeTestHelp.await;
import static com.prirario.views.challenges.ChallengeTestHelp.challenges;
import static com.prirario.views.challenges.ChallengeTestHelp.onServer;
import static com.prirario.views.challenges.ChallengeTestHelp.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import com.prirario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.ChallengeStore;
import stub.Store;
import stub.StubServer;

/** Feedback on a company's challenge (CorporateChallengeFeedbackActivity), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CorporateChallengeFeedbackActivityTest {

    @Test
    public void theAnswersAreSentOnceAllAreGiven() throws Exception {
        StubServer.start();
        Store.reset();
        Context context = RuntimeEnvironment.getApplication();
        signIn(context, onServer("ana"));
        ChallengeStore.Challenge team = null;
        for (ChallengeStore.Challenge c : challenges().live()) {
            if (c.corporate) {
                team = c;
            }
        }
        // ana is put straight into the store's subscribers, with no subscribe request from the
        // app.
        team.subscribers.add("ana");
        // feedback is taken once the challenge is over
        team.endsAt = ChallengeStore.now() - 1;
        final ChallengeStore.Challenge challenge = team;

        Intent intent = new Intent(context, CorporateChallengeFeedbackActivity.class);
        intent.putExtra("challengeUID", team.uid);
        CorporateChallengeFeedbackActivity activity = Robolectric.buildActivity(CorporateChallengeFeedbackActivity.class, intent).setup().get();

        // a question left out: nothing is sent
        activity.findViewById(R.id.feedback_submit).performClick();
        // The toast is checked without waiting, so the refusal happens before any request is
        // awaited.
        assertEquals(context.getString(R.string.feedback_incomplete), ShadowToast.getTextOfLatestToast());

        ((RadioGroup) activity.findViewById(R.id.feedback_theme_group)).check(R.id.feedback_theme_yes);
        ((EditText) activity.findViewById(R.id.feedback_theme_details)).setText("Great theme");
        ((RadioGroup) activity.findViewById(R.id.feedback_new_challenge_group)).check(R.id.feedback_new_challenge_no);
        ((RatingBar) activity.findViewById(R.id.feedback_rating)).setRating(4);
        activity.findViewById(R.id.feedback_submit).performClick();

        await(activity::isFinishing);
        assertEquals(context.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(challenge.feedbackGiven.contains("ana"));
        // Reading index 0 relies on Store.reset leaving no earlier feedback, so this send is the
        // first entry.
        ChallengeStore.Feedback feedback = challenges().feedbacks.get(0);
        // The answers arrive as numbers: 'yes' on the theme as 1 and 'no' on a new challenge as 2.
        // The RatingBar's 4 arrives as the text '4.0', its float value turned into a string.
        assertEquals(1, feedback.likedTheme);
        assertEquals("Great theme", feedback.likedThemeDetails);
        assertEquals(2, feedback.readyForNew);
        assertEquals("4.0", feedback.rating);
    }
}
