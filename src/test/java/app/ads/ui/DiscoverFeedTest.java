/*
 * Drives MainActivity's discover feed against StubServer's data. Each test signs a user in with
 * MainScreenSession, seeds challenges in the store, builds the activity and waits on the feed's
 * item count. Every expected count adds 2 for the carousel and the loading row around the content
 * rows. Rows are found by laying the list out one position at a time and matching a hashtag text.
 * Clicks on rows, their menus and their dialog items are then checked through the started intents,
 * or through the reports and deletions the store records. Further tests cover paging, a reload
 * after resuming, a row rebound while its place lookup is still pending, and the update and
 * sign-out dialogs.
 */
package app.ads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.prirario.MainActivity;
import com.prirario.MainScreenSession;
import com.prirario.R;
import com.prirario.model.ChallengePublic;
import com.prirario.views.challenges.competition.CompetitionActivity;
import com.prirario.views.challenges.publications.PublicationsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import api.ChallengeApi;
import api.LocationApi;
import app.challenge.LocationHelperRemoteTest;
import app.challenge.PublicationPrefs;
import app.challenge.UserSession;
import app.request.RequestManager;
import stub.ChallengeStore;
import stub.Store;

/**
 * Job 2, the discover feed (MainActivity's first tab), against the replacement server; then its
 * rules: paging, and the server's update and sign-out codes.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverFeedTest {

    private static RecyclerView feed(MainActivity activity) {
        return activity.findViewById(R.id.feedRecyclerView);
    }

    /** The challenge row whose hashtag is hashtag, laid out. */
    private static View row(RecyclerView list, String hashtag) {
        // Challenge rows show the hashtag in hashtag_txt; the ad row shows it in hashtag_view,
        // which callers pass to the other overload.
        return row(list, R.id.hashtag_txt, hashtag);
    }

    /** The row whose view tagView shows text, laid out. */
    private static View row(RecyclerView list, int tagView, String hashtag) {
        // Starting at 1 and stopping before the last position skips the carousel and the loading
        // row. Each position is laid out first, because findViewHolderForAdapterPosition finds
        // only holders that are bound; a null holder is skipped.
        for (int position = 1; position < list.getAdapter().getItemCount() - 1; position++) {
            scrollTo(list, position);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                continue;
            }
            TextView tag = holder.itemView.findViewById(tagView);
            // getText returns a CharSequence, hence contentEquals rather than equals.
            if (tag != null && hashtag.contentEquals(tag.getText())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row for " + hashtag);
    }

    /** Scrolls to position and lays the list out, on a 1080 x 1920 screen. */
    private static void scrollTo(RecyclerView list, int position) {
        // Exact 1080 x 1920 specs followed by layout make the RecyclerView bind the rows around
        // position.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void feedShowsTheServersChallengesAndARowOpensItsChallengeOrCompetition() throws Exception {
        MainScreenSession.signIn("alice");
        ChallengeStore.Challenge sunset = Store.get().challenges.newChallenge("bob", "Sunset", "Red skies", 1, ChallengeStore.now());

        // setup() runs create, start and resume, which starts the first feed request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the seeded competition PhotoCup, #Sunset and the seeded ad, between the carousel and the
        // loading row
        MainScreenSession.waitFor(() -> feed(activity).getAdapter().getItemCount() == 3 + 2);

        // A plain challenge opens PublicationsActivity with its cid as text and its hashtag
        // including the #.
        row(feed(activity), "#Sunset").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(sunset.cid), opened.getStringExtra("challenge_cid"));
        assertEquals("#Sunset", opened.getStringExtra("challenge_hashtag"));

        // The seeded PhotoCup is a competition, so it opens CompetitionActivity, keyed by
        // challengeHashtagKey.
        row(feed(activity), "#PhotoCup").performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompetitionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("#PhotoCup", opened.getStringExtra(CompetitionActivity.challengeHashtagKey));

        // the ad names a challenge: it opens it
        row(feed(activity), R.id.hashtag_view, "#PhotoCup").performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("#PhotoCup", opened.getStringExtra("challenge_hashtag"));
    }

    @Test
    public void rowMenuDeletesOwnChallengeOnTheServerAndReportsOthersAndAds() throws Exception {
        MainScreenSession.signIn("alice");
        ChallengeStore.Challenge mine = Store.get().challenges.newChallenge("alice", "Mine", "Mine", 1, ChallengeStore.now());
        Store.get().challenges.newChallenge("bob", "Theirs", "Theirs", 1, ChallengeStore.now());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Mine, Theirs, the seeded competition and the ad make 4 content rows.
        MainScreenSession.waitFor(() -> feed(activity).getAdapter().getItemCount() == 4 + 2);

        // someone else's challenge: report (abuse)
        row(feed(activity), "#Theirs").findViewById(R.id.options_bt).performClick();
        // The first click picks report in the row menu and the second picks the first reason. The
        // store records it as type "abuse" with kind "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MainScreenSession.waitFor(() -> Store.get().challenges.reports.size() == 1);
        assertEquals("abuse", Store.get().challenges.reports.get(0).type);
        assertEquals("1", Store.get().challenges.reports.get(0).kind);

        // the ad: report (bug)
        row(feed(activity), R.id.hashtag_view, "#PhotoCup").findViewById(R.id.more_button).performClick();
        // On the ad, the second reason is recorded as type "bug" with kind "3".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        MainScreenSession.waitFor(() -> Store.get().challenges.reports.size() == 2);
        assertEquals("bug", Store.get().challenges.reports.get(1).type);
        assertEquals("3", Store.get().challenges.reports.get(1).kind);

        // own challenge: delete, confirmed
        row(feed(activity), "#Mine").findViewById(R.id.options_bt).performClick();
        // On the user's own row, the second item is delete, which needs the confirmation's
        // positive button. The feed then drops to 3 content rows and the store marks the challenge
        // deleted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenSession.waitFor(() -> feed(activity).getAdapter().getItemCount() == 3 + 2);
        assertTrue(mine.deleted);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilTheServersTotal() throws Exception {
        MainScreenSession.signIn("alice");
        for (int i = 0; i < 12; i++) {
            Store.get().challenges.newChallenge("bob", "Page" + i, "", 1, ChallengeStore.now());
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = feed(activity);
        // a page holds 10 of the 13 challenges (12 and the seeded competition); the first ends
        // with the seeded ad
        MainScreenSession.waitFor(() -> list.getAdapter().getItemCount() == 11 + 2);

        // Laying out the last position, the loading row, asks for page two. It brings the
        // remaining 3 challenges: 10 + ad + 3 = 14 content rows.
        scrollTo(list, list.getAdapter().getItemCount() - 1);
        MainScreenSession.waitFor(() -> list.getAdapter().getItemCount() == 14 + 2);

        // all loaded: the end of the list asks for nothing more
        scrollTo(list, list.getAdapter().getItemCount() - 1);
        // A wait on a condition that is already true. The checks below then expect no refresh
        // showing and the count still at 16.
        MainScreenSession.waitFor(() -> true);
        assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer)).isRefreshing());
        assertEquals(14 + 2, list.getAdapter().getItemCount());
    }

    @Test
    public void aLoadCancelledByLeavingTheFeedRunsAgainOnReturn() throws Exception {
        MainScreenSession.signIn("alice");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // At first only the seeded competition and the ad are shown.
        MainScreenSession.waitFor(() -> feed(activity).getAdapter().getItemCount() == 2 + 2);

        // a pull to refresh, left at once for the camera, where a challenge is published
        ((ChallengesFragment) activity.getSupportFragmentManager().findFragmentByTag("CHALLENGES_PUBLIC_DISCOVER")).onRefresh();
        // Pausing right after onRefresh leaves that load unfinished. The challenge published
        // meanwhile, together with the refresh flag set through PublicationPrefs, has to appear
        // after resume, which means the feed loads again.
        controller.pause();
        Store.get().challenges.newChallenge("alice", "Sunset", "", 1, ChallengeStore.now());
        PublicationPrefs.setNeedsPublicationsRefresh(activity, true);
        controller.resume();
        MainScreenSession.waitFor(() -> feed(activity).getAdapter().getItemCount() == 3 + 2);
    }

    @Test
    @Config(shadows = LocationHelperRemoteTest.CountryOnlyGeocoder.class)
    public void aPlaceFoundForARowsEarlierChallengeIsNotShownForItsNextOne() throws Exception {
        MainScreenSession.signIn("alice");
        ChallengeStore store = Store.get().challenges;
        ChallengeStore.Challenge paris = store.newChallenge("bob", "Paris", "", 1, ChallengeStore.now());
        // Only this cover has coordinates, so only #Paris's row starts a place request.
        paris.cover = store.newPublication(paris, "bob", new byte[0], "jpg", "48.8566", "2.3522", ChallengeStore.now());
        Context context = RuntimeEnvironment.getApplication();
        String[] answer = {null};
        // Fetches page "0" directly so Gson can build the same ChallengePublic objects the adapter
        // binds.
        new ChallengeApi(context).getDiscoverChallenges(new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(String error) {
            }
        }, "0", "false", "en");
        MainScreenSession.waitFor(() -> answer[0] != null);
        // newest first: #Paris, then the competition #PhotoCup, which has no place
        JSONArray items = new JSONObject(answer[0]).getJSONArray("challenges");
        ChallengePublic inParis = new Gson().fromJson(items.getJSONObject(0).getString("challenge"), ChallengePublic.class);
        ChallengePublic cup = new Gson().fromJson(items.getJSONObject(1).getString("challenge"), ChallengePublic.class);
        int[] answered = {0};
        // Counts finished requests tagged LocationApi.locationTag on the shared Volley queue, to
        // know when the Paris answer has come back.
        RequestManager.getInstance(context).getRequestQueue().addRequestEventListener((request, event) ->
                answered[0] += LocationApi.locationTag.equals(request.getTag()) && event == RequestQueue.RequestEvent.REQUEST_FINISHED ? 1 : 0);

        // a row asks for #Paris's place, and is used for #PhotoCup before the answer comes
        ChallengeViewHolder holder = new ChallengeViewHolder(LayoutInflater.from(context).inflate(R.layout.challenge_card, null), null);
        holder.bind(inParis, 0, context);
        // The holder is rebound before that answer arrives. Once the single location request
        // finishes, the date text must still be PhotoCup's createdAt, so the late Paris answer
        // must not change it.
        holder.bind(cup, 0, context);
        MainScreenSession.waitFor(() -> answered[0] == 1);
        assertEquals(cup.publication.createdAt, ((TextView) holder.itemView.findViewById(R.id.date_txt)).getText().toString());
    }

    @Test
    public void anAppTheServerNoLongerServesIsSentToTheStore() throws Exception {
        MainScreenSession.signIn("alice");
        // A minimum version of 1000 makes the server's answer bring up the update dialog.
        Store.get().minAppVersion = 1000;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_application_desc), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenSession.waitFor(() -> true);
        Intent store = null;
        // Drains every started activity and keeps the last ACTION_VIEW one, since other starts may
        // come before the store link.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            store = Intent.ACTION_VIEW.equals(next.getAction()) ? next : store;
        }
        assertEquals("market://details?id=com.prirario", store.getDataString());
    }

    @Test
    public void aSessionTheServerRefusesIsSignedOut() throws Exception {
        Store.User alice = MainScreenSession.signIn("alice");
        // Changing the server's token leaves the device holding one the server refuses.
        alice.token = "another-token";

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_invalid_auth_token_desc), shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's button, the activity finishes and the device session is cleared, so
        // UserSession has no username.
        MainScreenSession.waitFor(activity::isFinishing);
        assertNull(new UserSession(activity).getUsername());
    }
}
