/*
 * Exercises the subscribed-challenges list inside MainActivity against the stub store: the rows
 * shown after the feed button, unsubscribing from a row's menu, paging after the screen is paused,
 * and writing a found place into the right challenge. Each test seeds challenges owned by bob with
 * alice subscribed, builds the activity and then waits on store or adapter state, because answers
 * arrive asynchronously. shown finds the visible fragment. The challenge adapter is unwrapped from
 * the list's header wrapper, so counts include only its own rows.
 */
package app.challenges.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prirario.MainActivity;
import com.prirario.MainScreenSession;
import com.prirario.R;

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
import app.request.RequestManager;
import stub.ChallengeStore;
import stub.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the subscribed challenges, opened from the discover feed's button: the list, unsubscribe
 * on the server, and back to the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribedChallengesTest {

    /**
     * Returns the first fragment that is added and not hidden, in the manager's order, or null.
     * Tabs that stay added but hidden are skipped.
     */
    private static Fragment shown(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void listShowsSubscribedChallengesUnsubscribesAndGoesBackToTheFeed() throws Exception {
        MainScreenSession.signIn("alice");
        // Only #Sunset gets alice as a subscriber. #Other exists so the list has a challenge she
        // did not join to leave out.
        ChallengeStore.Challenge sunset = Store.get().challenges.newChallenge("bob", "Sunset", "Red skies", 1, ChallengeStore.now());
        sunset.subscribers.add("alice");
        Store.get().challenges.newChallenge("bob", "Other", "", 1, ChallengeStore.now());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The feed must load before the button is pressed, and more than 2 items means its answer
        // has arrived.
        MainScreenSession.waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.feedRecyclerView))
                .getAdapter().getItemCount() > 2);

        activity.findViewById(R.id.shopButton).performClick();
        MainScreenSession.waitFor(() -> shown(activity) instanceof ChallengeListFragment);
        ListView list = shown(activity).requireView().findViewById(R.id.challenge_list);
        // The list's adapter is a HeaderViewListAdapter, so the challenge adapter is unwrapped and
        // header views stay out of the count.
        ChallengeAdapter adapter = (ChallengeAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // #Sunset, then the seeded ad that closes a first page
        MainScreenSession.waitFor(() -> adapter.getCount() == 2);
        // the answer's counters reached the tabs' badges (by their menu item ids)
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        // No friend request is seeded, so the friends badge must stay hidden.
        assertFalse(nav.getOrCreateBadge(R.id.nav_friends).isVisible());

        // the ad's row, scrolled away and used again for #Sunset, shows the challenge's button
        View row = adapter.getView(0, adapter.getView(1, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.participate_button).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.challenge_user_icon).getVisibility());
        row.findViewById(R.id.morebutton).performClick();
        // Item 1 of the row's menu, then the confirmation's positive button, lead to the
        // unsubscription checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // #Sunset's row goes and the server's subscriber set loses alice, leaving the ad as the
        // only row.
        MainScreenSession.waitFor(() -> adapter.getCount() == 1);
        assertFalse(sunset.subscribers.contains("alice"));

        shown(activity).requireView().findViewById(R.id.btn_menu).performClick();
        MainScreenSession.waitFor(() -> shown(activity) instanceof app.ads.ui.ChallengesFragment);
        // Going back also moves the bottom navigation's selection to the challenges tab.
        assertEquals(R.id.nav_challenges, nav.getSelectedItemId());
    }

    @Test
    public void aNextPageCancelledByLeavingIsAskedAgainOnReturn() throws Exception {
        MainScreenSession.signIn("alice");
        // Twelve subscribed challenges: the first page holds 10, which with the ad makes 11 rows,
        // and the remaining 2 make 13.
        for (int i = 0; i < 12; i++) {
            Store.get().challenges.newChallenge("bob", "Page" + i, "", 1, ChallengeStore.now()).subscribers.add("alice");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.shopButton).performClick();
        MainScreenSession.waitFor(() -> shown(activity) instanceof ChallengeListFragment);
        ListView list = shown(activity).requireView().findViewById(R.id.challenge_list);
        ChallengeAdapter adapter = (ChallengeAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // a page of 10, and the seeded ad
        MainScreenSession.waitFor(() -> adapter.getCount() == 11);

        // the last row in sight asks for the next page; the screen is left before it comes
        shadowOf(list).getOnScrollListener().onScroll(list, 6, 5, 12);
        // Pausing while the next page is in flight cancels it. Resuming must let the same scroll
        // ask for it again.
        controller.pause();
        controller.resume();
        // The scroll values match the first call, so only the pause and resume differ between the
        // two requests.
        shadowOf(list).getOnScrollListener().onScroll(list, 6, 5, 12);
        // 13 is 12 challenges plus the ad, so the cancelled page was asked for again and
        // delivered.
        MainScreenSession.waitFor(() -> adapter.getCount() == 13);
    }

    @Test
    @Config(shadows = LocationHelperRemoteTest.CountryOnlyGeocoder.class)
    public void aPlaceFoundIsWrittenOnceIntoItsOwnChallenge() throws Exception {
        MainScreenSession.signIn("alice");
        ChallengeStore.Challenge paris = Store.get().challenges.newChallenge("bob", "Paris", "", 1, ChallengeStore.now());
        // Only #Paris has coordinates, so only its row should ask for a place.
        paris.latitude = "48.8566";
        paris.longitude = "2.3522";
        paris.subscribers.add("alice");
        Store.get().challenges.newChallenge("bob", "Plain", "", 1, ChallengeStore.now()).subscribers.add("alice");
        Context context = RuntimeEnvironment.getApplication();
        String[] answer = {null};
        // Fetches the subscribed list directly, page 0, to get the JSON objects the adapter will
        // hold.
        new ChallengeApi(context).getSubscribedChallenges(new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(String error) {
            }
        }, "0", "false");
        MainScreenSession.waitFor(() -> answer[0] != null);
        // newest first: #Plain, then #Paris
        JSONObject plain = new JSONObject(answer[0]).getJSONArray("challenges").getJSONObject(0);
        JSONObject inParis = new JSONObject(answer[0]).getJSONArray("challenges").getJSONObject(1);
        int[] places = {0, 0};
        // Counts location requests by their tag on RequestManager's queue: places[0] when one is
        // queued, places[1] when one finishes.
        RequestManager.getInstance(context).getRequestQueue().addRequestEventListener((request, event) -> {
            if (LocationApi.locationTag.equals(request.getTag()) && event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                places[0]++;
            } else if (LocationApi.locationTag.equals(request.getTag()) && event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                places[1]++;
            }
        });

        // #Paris's place is asked, and the list is reloaded in another order before the answer
        ChallengeAdapter adapter = new ChallengeAdapter(context);
        // The first load puts #Paris at position 0. The second load, made before the place answer
        // arrives, puts #Plain there instead.
        adapter.addItems(new JSONArray().put(inParis).put(plain), true);
        // Building row 0, #Paris at this point, queues the first place request. Passing a null
        // convertView and null parent makes a fresh row.
        adapter.getView(0, null, null);
        adapter.addItems(new JSONArray().put(plain).put(inParis), true);
        // When that answer finishes, position 0 holds #Plain, and its created_at must be
        // unchanged, so the answer did not land on whatever now sits at the old position.
        MainScreenSession.waitFor(() -> places[1] == 1);
        assertEquals(plain.getString("created_at"), ((JSONObject) adapter.getItem(0)).getString("created_at"));

        // its own row: the place, marked as found, and not asked again
        adapter.getView(1, null, null);
        // After the reload #Paris is row 1, and building it asks again. This second answer is
        // written into its own challenge.
        MainScreenSession.waitFor(() -> places[1] == 2);
        // The place's city and country are put in front of the challenge's own created_at text.
        assertEquals("\uD83D\uDCCD Paris, France, " + inParis.getString("created_at"),
                ((JSONObject) adapter.getItem(1)).getString("created_at"));
        adapter.getView(1, null, null);
        // Building the same row a third time queues nothing, so there are 2 queued requests in
        // all.
        assertEquals(2, places[0]);
    }
}
