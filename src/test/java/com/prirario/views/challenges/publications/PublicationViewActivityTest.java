/*
 * Opens PublicationViewActivity with the extras a discover tile passes and checks that the
 * challenge tag is visible with the hashtag text. It then taps the challenge action button and
 * expects PublicationsActivity with the cid, hashtag, uid and publication id carried over. No
 * server is started here; the test only reads views and the next started intent.
 */
package com.prirario.views.challenges.publications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.prirario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The full-screen publication, as a discover tile opens it, and its way to the challenge. */
@RunWith(RobolectricTestRunner.class)
public class PublicationViewActivityTest {

    @Test
    public void showsThePublicationAndOpensItsChallenge() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicationViewActivity.class);
        intent.putExtra("publicationPath", "pub7.jpg");
        // The uid goes in under challengeIdExtraKey and comes out under
        // ChallengeDetailFragment.challengeUidKey. The id '7' goes in as 'challengeId' and reaches
        // the next screen as 'challenge_cid'.
        intent.putExtra(PublicationViewActivity.challengeIdExtraKey, "uid7");
        intent.putExtra("challengeHashtag", "#Clouds");
        intent.putExtra("challengeId", "7");
        intent.putExtra("publicationId", "p7");
        PublicationViewActivity activity = Robolectric.buildActivity(PublicationViewActivity.class, intent).setup().get();

        TextView tag = activity.findViewById(R.id.challenge_picture_tag);
        assertEquals(View.VISIBLE, tag.getVisibility());
        assertEquals("#Clouds", tag.getText().toString());

        activity.findViewById(R.id.challenge_action_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("challenge_cid"));
        assertEquals("#Clouds", next.getStringExtra("challenge_hashtag"));
        assertEquals("uid7", next.getStringExtra(ChallengeDetailFragment.challengeUidKey));
        assertEquals("p7", next.getStringExtra("publicationId"));
    }
}
