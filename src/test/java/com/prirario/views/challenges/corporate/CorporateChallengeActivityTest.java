/*
 * Exercises CorporateChallengeActivity end to end. setUp starts StubServer, resets the Store,
 * signs ana in and picks the live corporate challenge. enterCode builds a fresh activity, types a
 * code and taps submit. One test follows a valid code to CorporateChallengeDetailFragment,
 * subscribes and checks the hand-off to PublicationsActivity. The other covers a code refused by
 * the app, one the server does not know, and a full challenge whose refusal dialog opens an email
 * to its support contact.
 */
package com.prirario.views.challenges.corporate;

import static com.prirario.views.challenges.ChallengeTestHelp.await;
import static com.prirario.views.challenges.ChallengeTestHelp.challenges;
import static com.prirario.views.challenges.ChallengeTestHelp.onServer;
import static com.prirario.views.challenges.ChallengeTestHelp.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.prirario.R;
import com.prirario.views.challenges.publications.ChallengeDetailFragment;
import com.prirario.views.challenges.publications.PublicationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.ChallengeStore;
import stub.Store;
import stub.StubServer;

/** Joining a company's challenge by its code (CorporateChallengeActivity), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CorporateChallengeActivityTest {

    private Context context;
    /**
     * The last live challenge marked corporate, found in setUp; both tests read its code, hashtag,
     * cid, uid, limit and subscriber set.
     */
    private ChallengeStore.Challenge team;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        context = RuntimeEnvironment.getApplication();
        signIn(context, onServer("ana"));
        for (ChallengeStore.Challenge c : challenges().live()) {
            if (c.corporate) {
                team = c;
            }
        }
    }

    /**
     * Each call builds a new activity and does not finish the earlier ones, and ShadowToast and
     * ShadowDialog report only the latest toast or dialog from any of them.
     */
    private CorporateChallengeActivity enterCode(String code) {
        CorporateChallengeActivity activity = Robolectric.buildActivity(CorporateChallengeActivity.class).setup().get();
        TextInputLayout input = activity.findViewById(R.id.corporate_code_input);
        input.getEditText().setText(code);
        activity.findViewById(R.id.corporate_submit_button).performClick();
        return activity;
    }

    @Test
    public void aCodeOpensTheCompanysChallengeToJoin() throws Exception {
        CorporateChallengeActivity activity = enterCode(team.code);
        // The detail fragment shows up in fragment_container only some time after submit, so the
        // test polls for it.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof CorporateChallengeDetailFragment);
        assertEquals("#" + team.hashtag, ((TextView) activity.findViewById(R.id.corporate_hashtag)).getText().toString());
        assertEquals(context.getString(R.string.corporate_subscribe),
                ((TextView) activity.findViewById(R.id.corporate_subscribe)).getText().toString());

        activity.findViewById(R.id.corporate_subscribe).performClick();
        // Subscribing ends by finishing the activity, so the subscriber set is checked only after
        // that.
        await(activity::isFinishing);
        assertTrue(team.subscribers.contains("ana"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(team.uid, next.getStringExtra(ChallengeDetailFragment.challengeUidKey));
        assertEquals(String.valueOf(team.cid), next.getStringExtra("challenge_cid"));
    }

    /** A code the app refuses itself, one the server does not know, and a challenge that is full. */
    @Test
    public void wrongCodesAreRefusedAndAFullChallengeOffersAnEmailToItsSupport() throws Exception {
        // 'abc' is checked with no wait, so its toast comes at once; 'ZZZZ9999' gets the same
        // message only after an await.
        enterCode("abc");
        assertEquals(context.getString(R.string.corporate_code_invalid), ShadowToast.getTextOfLatestToast());

        // Clearing the toasts makes the next await wait for a new toast instead of passing on the
        // one left by 'abc'.
        ShadowToast.reset();
        enterCode("ZZZZ9999");
        await(() -> context.getString(R.string.corporate_code_invalid).equals(ShadowToast.getTextOfLatestToast()));

        // Adds nbMaxParticipants other usernames, someone0 upward, so the challenge is full before
        // ana tries; with a limit of 0 nothing is added.
        for (int i = 0; i < team.nbMaxParticipants; i++) {
            team.subscribers.add("someone" + i);
        }
        CorporateChallengeActivity activity = enterCode(team.code);
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof CorporateChallengeDetailFragment);
        activity.findViewById(R.id.corporate_subscribe).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The dialog comes instead of a subscription, so ana was not added.
        assertFalse(team.subscribers.contains("ana"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that any work queued by the click runs before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The SENDTO intent carries the challenge's supportContact as the single EXTRA_EMAIL
        // recipient.
        assertArrayEquals(new String[] {team.supportContact}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
