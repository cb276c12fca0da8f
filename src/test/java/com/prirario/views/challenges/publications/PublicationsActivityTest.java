/*
 * Drives PublicationsActivity and its ChallengeDetailFragment against StubServer data. setUp
 * starts the server, resets the Store and registers olga. Each test builds challenges with
 * challengeWith and publish, signs a user in and opens the screen through open. Loading runs
 * asynchronously, so most steps await a row count or a store flag before asserting. row renders an
 * adapter position through getView instead of reading the list's children. The tests cover
 * joining, leaving, deleting, likes, row menus per viewer, reports, paging and refresh, a reload
 * after a pause, delete confirmations crossing a reload, and places that arrive after the rows
 * change.
 */
package com.prirario.views.challenges.publications;

import static com.prirario.views.challenges.ChallengeTestHelp.await;
import static com.prirario.views.challenges.ChallengeTestHelp.challengeWith;
import static com.prirario.views.challenges.ChallengeTestHelp.challenges;
import static com.prirario.views.challenges.ChallengeTestHelp.onServer;
import static com.prirario.views.challenges.ChallengeTestHelp.publish;
import static com.prirario.views.challenges.ChallengeTestHelp.signIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.challenge.PublicationPrefs;

import com.prirario.R;
import com.prirario.model.Coordinates;
import com.prirario.model.PublicationLegacy;
import com.prirario.views.camera.GeocoderShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stub.ChallengeStore;
import stub.Store;
import stub.StubServer;

/** The challenge screen (PublicationsActivity + ChallengeDetailFragment) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PublicationsActivityTest {

    private Context context;
    /**
     * The controller of the activity opened most recently by open; the pause and resume test
     * drives its lifecycle.
     */
    private ActivityController<PublicationsActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Store.reset();
        context = RuntimeEnvironment.getApplication();
        // olga is registered before every test, since each one passes her as challengeWith's first
        // argument and some sign her in from Store.get().users.
        onServer("olga");
    }

    /**
     * Opens the challenge by cid and '#'-prefixed hashtag and returns the fragment in
     * container_challengeDetail right after setup; loading goes on after it returns.
     */
    private ChallengeDetailFragment open(ChallengeStore.Challenge challenge) {
        Intent intent = new Intent(context, PublicationsActivity.class);
        intent.putExtra("challenge_cid", String.valueOf(challenge.cid));
        intent.putExtra("challenge_hashtag", "#" + challenge.hashtag);
        controller = Robolectric.buildActivity(PublicationsActivity.class, intent).setup();
        return (ChallengeDetailFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.container_challengeDetail);
    }

    private String text(ChallengeDetailFragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private View row(ChallengeDetailFragment fragment, int position) {
        // Binds a row with no recycled view, so each call renders a fresh view of the adapter's
        // current data, even for rows the ListView has not laid out.
        return fragment.adapter.getView(position, null, fragment.listView);
    }

    @Test
    public void subscriberSeesTheChallengeAndItsPublications() throws Exception {
        // After ana is added, two participants are expected, so challengeWith already counts one
        // participant of its own.
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "olga", 3);
        clouds.subscribers.add("ana");
        signIn(context, onServer("ana"));

        ChallengeDetailFragment fragment = open(clouds);
        await(() -> fragment.adapter.getCount() == 3);

        assertEquals("All about Clouds", text(fragment, R.id.text_description));
        assertEquals("2 participants", text(fragment, R.id.text_count_participants));
        // text_desc_hashtag shows the owner's name with '@', not the hashtag.
        assertEquals("@olga", text(fragment, R.id.text_desc_hashtag));
        // the newest publication first
        assertEquals("@olga", ((TextView) row(fragment, 0).findViewById(R.id.nameuser_view)).getText().toString());
    }

    /** The hashtag is the title; a pull to refresh after a second page shows the pull spinner, not the footer's. */
    @Test
    public void theHashtagIsTheTitleAndAReloadAfterPagingPullsAsBefore() throws Exception {
        // With pages of 10, 26 publications make three pages: two full and one of 6.
        ChallengeStore.Challenge lanterns = challengeWith("olga", "Lanterns", "olga", 26);
        lanterns.subscribers.add("ana");
        signIn(context, onServer("ana"));

        ChallengeDetailFragment fragment = open(lanterns);
        assertEquals("#Lanterns", ((PublicationsActivity) fragment.requireActivity()).toolbar.getTitle().toString());

        // pages of 10: scrolled down, the footer in sight brings the next page in
        await(() -> {
            // Each poll scrolls to the last position, the footer, so the next page is asked for;
            // polling stops once 10 + 10 + 6 = 26 rows are in.
            fragment.listView.setSelection(fragment.listView.getCount() - 1);
            return fragment.adapter.getCount() == 26;
        });
        fragment.listView.setSelection(0);
        ShadowLooper.idleMainLooper();

        // Called directly, as a swipe would call it; right after, the swipe spinner must be on and
        // the footer's progress hidden.
        fragment.onRefresh();
        SwipeRefreshLayout swipe = fragment.requireView().findViewById(R.id.swipe_container);
        assertTrue(swipe.isRefreshing());
        assertEquals(View.GONE, fragment.footerView.findViewById(R.id.progress_load).getVisibility());
        // The refresh reloads the first page only, so the count falls back from 26 to 10.
        await(() -> !swipe.isRefreshing() && fragment.adapter.getCount() == 10);
    }

    @Test
    public void aNonParticipantIsOfferedToJoinAndThenSeesTheChallenge() throws Exception {
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "olga", 2);
        signIn(context, onServer("ana"));

        ChallengeDetailFragment fragment = open(clouds);
        // "4": not taking part, the publications shown without the challenge, likes refused
        await(() -> fragment.adapter.getCount() == 2);
        // For a non-participant, lay_content stays visible with no_publications_exist even though
        // the adapter holds both rows.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.lay_content).getVisibility());
        assertEquals(context.getString(R.string.no_publications_exist), fragment.statusText.getText().toString());
        // A like from a non-member is refused with a toast that is checked without waiting.
        row(fragment, 0).findViewById(R.id.btnLike).performClick();
        assertEquals(context.getString(R.string.become_member_to_select), ShadowToast.getTextOfLatestToast());

        fragment.subscribeButton.performClick();
        // Joining counts as done only once the server lists ana, lay_content is hidden and the
        // camera button is visible.
        await(() -> clouds.subscribers.contains("ana")
                && fragment.requireView().findViewById(R.id.lay_content).getVisibility() != View.VISIBLE
                && fragment.requireView().findViewById(R.id.button_camera).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.challenge_launched), ShadowToast.getTextOfLatestToast());
        // Still two participants after ana joins: the one from challengeWith plus ana.
        assertEquals("2 participants", text(fragment, R.id.text_count_participants));
    }

    @Test
    public void theOwnerDeletesTheChallengeWhileAParticipantLeavesIt() throws Exception {
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "olga", 1);
        clouds.subscribers.add("ana");

        signIn(context, onServer("ana"));
        ChallengeDetailFragment participant = open(clouds);
        await(() -> participant.adapter.getCount() == 1);
        participant.requireView().findViewById(R.id.button_options).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // A participant who is not the owner gets challenge_nochallenger; item 1 followed by the
        // positive button makes ana leave.
        assertArrayEquals(context.getResources().getStringArray(R.array.challenge_nochallenger), shadowOf(options).getItems());
        shadowOf(options).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !clouds.subscribers.contains("ana"));

        // Signs olga in from her stored user, registered in setUp, and opens the same challenge
        // anew.
        signIn(context, Store.get().users.get("olga"));
        ChallengeDetailFragment owner = open(clouds);
        await(() -> owner.adapter.getCount() == 1);
        owner.requireView().findViewById(R.id.button_options).performClick();
        options = ShadowAlertDialog.getLatestAlertDialog();
        // The owner gets challenge_admin_options; item 1 then the positive button marks the
        // challenge deleted and finishes the activity.
        assertArrayEquals(context.getResources().getStringArray(R.array.challenge_admin_options), shadowOf(options).getItems());
        shadowOf(options).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> clouds.deleted && owner.requireActivity().isFinishing());
        assertEquals(context.getString(R.string.challenge_admin_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLikeOnTheHeartCountsOnTheServerAndATapMoreTakesItBack() throws Exception {
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "olga", 1);
        clouds.subscribers.add("ana");
        ChallengeStore.Publication publication = challenges().publicationsOf(clouds).get(0);
        signIn(context, onServer("ana"));

        ChallengeDetailFragment fragment = open(clouds);
        await(() -> fragment.adapter.getCount() == 1);

        // The heart count in the row changes at once, before the server records the like; the
        // second tap takes it back the same way.
        row(fragment, 0).findViewById(R.id.btnLike).performClick();
        assertEquals("1", ((TextView) row(fragment, 0).findViewById(R.id.nbrheart_view)).getText().toString());
        await(() -> publication.likes.contains("ana"));

        row(fragment, 0).findViewById(R.id.btnLike).performClick();
        assertEquals("0", ((TextView) row(fragment, 0).findViewById(R.id.nbrheart_view)).getText().toString());
        await(() -> publication.likes.isEmpty());
    }

    /** The ⋮ of a row: site.admin first, then the challenge's owner, then the author, then anyone. */
    @Test
    public void theRowMenuDependsOnWhoLooksAtIt() throws Exception {
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "olga", 1);
        clouds.subscribers.add("ana");
        clouds.subscribers.add("site.admin");
        // ana's publication is added as the newest, so row 0 is hers and row 1 is olga's from
        // challengeWith.
        publish(clouds, "ana", ChallengeStore.now());
        // site.admin and ana are registered so they can be read from Store.get().users in the
        // loop.
        onServer("site.admin");
        onServer("ana");
        // Each entry gives the viewer, then the array expected for row 0 (ana's) and for row 1
        // (olga's). The owner olga sees poster_rules on both rows. ana sees poster_rules_db on her
        // own row and poster_rules_not_db on olga's.
        String[][] expected = {
                {"site.admin", "poster_rules_admin", "poster_rules_admin"},
                {"olga", "poster_rules", "poster_rules"},
                {"ana", "poster_rules_db", "poster_rules_not_db"},
        };
        for (String[] viewer : expected) {
            signIn(context, Store.get().users.get(viewer[0]));
            ChallengeDetailFragment fragment = open(clouds);
            await(() -> fragment.adapter.getCount() == 2);
            for (int position = 0; position < 2; position++) {
                row(fragment, position).findViewById(R.id.location_menu_view).performClick();
                // Looks the array id up by name at run time, because the expectations are held as
                // strings.
                int array = context.getResources().getIdentifier(viewer[1 + position], "array", context.getPackageName());
                assertArrayEquals(viewer[0] + " row " + position, context.getResources().getStringArray(array),
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
            }
        }
    }

    @Test
    public void theAuthorDeletesAPublicationAndReportsAnother() throws Exception {
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "olga", 1);
        clouds.subscribers.add("ana");
        ChallengeStore.Publication own = publish(clouds, "ana", ChallengeStore.now());
        // other is the second entry of publicationsOf, the publication that is left to be reported
        // once ana's own is deleted.
        ChallengeStore.Publication other = challenges().publicationsOf(clouds).get(1);
        signIn(context, onServer("ana"));

        ChallengeDetailFragment fragment = open(clouds);
        await(() -> fragment.adapter.getCount() == 2);

        // ana's own publication (the newest): delete it
        row(fragment, 0).findViewById(R.id.location_menu_view).performClick();
        // On the author's own row, item 0 is delete, which asks for confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> own.deleted && fragment.adapter.getCount() == 1);
        assertEquals(context.getString(R.string.publication_deleted), ShadowToast.getTextOfLatestToast());

        // olga's publication: report abuse, sent as kind "2" with "challengeId&postId"
        row(fragment, 0).findViewById(R.id.location_menu_view).performClick();
        // Item 1 on someone else's row opens a second list whose item 0 is the abuse report; no
        // confirm button is pressed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> !challenges().reports.isEmpty());
        ChallengeStore.Report report = challenges().reports.get(0);
        assertEquals("abuse", report.type);
        assertEquals("2", report.kind);
        // The content joins the cid and postId with '&'; for example, cid 5 and postId 12 give
        // '5&12'.
        assertEquals(clouds.cid + "&" + other.postId, report.content);
        await(() -> context.getString(R.string.reporting_success_message).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(other.deleted);
        // A report leaves the publication both on the server and in the list.
        assertTrue(fragment.adapter.getCount() == 1);
    }

    /** site.admin's "Delete the publication" and "Remove the publication" take another user's publication off. */
    @Test
    public void siteAdminTakesOffAnotherUsersPublications() throws Exception {
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "olga", 1);
        clouds.subscribers.add("ana");
        clouds.subscribers.add("site.admin");
        ChallengeStore.Publication first = publish(clouds, "ana", ChallengeStore.now());
        // Both get the same timestamp, so which one is row 0 is not fixed; the XOR below accepts
        // either of them being deleted.
        ChallengeStore.Publication second = publish(clouds, "ana", ChallengeStore.now());
        onServer("ana");
        signIn(context, onServer("site.admin"));

        ChallengeDetailFragment fragment = open(clouds);
        await(() -> fragment.adapter.getCount() == 3);

        row(fragment, 0).findViewById(R.id.location_menu_view).performClick();
        // For site.admin, item 3 is delete, confirmed by the positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> (first.deleted ^ second.deleted) && fragment.adapter.getCount() == 2);
        assertEquals(context.getString(R.string.publication_deleted), ShadowToast.getTextOfLatestToast());

        // "Remove" goes as a report: kept, and the publication is off at the next load
        row(fragment, 0).findViewById(R.id.location_menu_view).performClick();
        // Item 0, remove, has no confirmation: a report from site.admin is stored and the
        // publication goes off on the server, but the list keeps it until the refresh.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> first.deleted && second.deleted);
        assertEquals("site.admin", challenges().reports.get(0).username);
        fragment.onRefresh();
        await(() -> fragment.adapter.getCount() == 1);
    }

    /** A load dropped because the screen was left runs again when it comes back with a refresh asked. */
    @Test
    public void aLoadDroppedByAPauseRunsAgainOnResume() throws Exception {
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "olga", 1);
        clouds.subscribers.add("ana");
        signIn(context, onServer("ana"));
        ChallengeDetailFragment fragment = open(clouds);
        await(() -> fragment.adapter.getCount() == 1);

        publish(clouds, "olga", ChallengeStore.now());
        // The pause comes right after the refresh starts, so that load is dropped; setting the
        // refresh flag before resume makes the fragment load again and pick up olga's new
        // publication.
        fragment.onRefresh();
        controller.pause();
        PublicationPrefs.setNeedsPublicationsRefresh(context, true);
        controller.resume();
        await(() -> fragment.adapter.getCount() == 2);
    }

    /** The owner confirms a second delete once the first one's answer has changed the rows. */
    @Test
    public void aDeleteConfirmedAfterAnotherOneTakesOffItsOwnRow() throws Exception {
        // olga owns the challenge and bob wrote its one publication; ana's and then cleo's are
        // added, cleo's newest, so the rows are cleo, ana, bob.
        ChallengeStore.Challenge clouds = challengeWith("olga", "Clouds", "bob", 1);
        ChallengeStore.Publication ana = publish(clouds, "ana", ChallengeStore.now());
        ChallengeStore.Publication cleo = publish(clouds, "cleo", ChallengeStore.now() + 1);
        signIn(context, Store.get().users.get("olga"));
        ChallengeDetailFragment fragment = open(clouds);
        await(() -> fragment.adapter.getCount() == 3);

        row(fragment, 0).findViewById(R.id.location_menu_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The menu on ana's row is opened while cleo's delete is still pending, and its confirm
        // dialog is kept for later.
        row(fragment, 1).findViewById(R.id.location_menu_view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirmAna = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> cleo.deleted && fragment.adapter.getCount() == 2);

        // Confirmed only after the list has shrunk to ana and bob, the dialog must still delete
        // ana's publication.
        confirmAna.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ana.deleted && fragment.adapter.getCount() == 1);
        assertEquals("@bob", ((TextView) row(fragment, 0).findViewById(R.id.nameuser_view)).getText().toString());
    }

    /** A place named by the server after the rows were reloaded goes to its own publication, or nowhere. */
    @Test
    @Config(shadows = GeocoderShadow.class)
    public void aPlaceThatComesAfterAReloadGoesToItsOwnPublication() throws Exception {
        signIn(context, onServer("ana"));
        // the device names the countries only, so the server is asked for the cities
        GeocoderShadow.place(48.8566, 2.3522, null, "France");
        GeocoderShadow.place(45.7640, 4.8357, null, "France");
        PublicationLegacy paris = publication(1, 48.8566, 2.3522);
        PublicationLegacy lyon = publication(2, 45.7640, 4.8357);
        // The adapter is built by hand with a no-op listener; only its place lookups are under
        // test.
        PublicationAdapter adapter = new PublicationAdapter(id -> { }, context);
        adapter.setPublications(Arrays.asList(paris, lyon), true, 1, "uid", false);
        FrameLayout parent = new FrameLayout(context);
        // Rendering both rows starts a place lookup for each of them.
        adapter.getView(0, null, parent);
        adapter.getView(1, null, parent);

        // reloaded before the answers: Paris is gone
        adapter.clearPublications();
        adapter.setPublications(Arrays.asList(lyon), true, 1, "uid", false);
        await(() -> !lyon.createdAt.equals("2024-06-01"));
        // The place is put before the original createdAt text and joined to it by ' · '.
        assertEquals("\uD83D\uDCCD Lyon, France · 2024-06-01", lyon.createdAt);
    }

    /**
     * Builds a minimal publication: olga as author, a picture named after postId, no likes, and a
     * fixed createdAt text that the place test watches for change.
     */
    private static PublicationLegacy publication(int postId, double latitude, double longitude) {
        PublicationLegacy publication = new PublicationLegacy();
        publication.postId = postId;
        publication.usernameFrom = "olga";
        publication.userPictureProfile = "";
        publication.picture = "pub" + postId + ".jpg";
        publication.mediaRatio = "0";
        publication.isUserLikes = "0";
        publication.createdAt = "2024-06-01";
        publication.coordinates = new Coordinates(latitude, longitude);
        return publication;
    }
}
