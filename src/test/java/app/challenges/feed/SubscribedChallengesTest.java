package app.challenges.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.prirario.MainActivity;
import com.prirario.MainScreenSession;
import com.prirario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.ChallengeStore;
import stub.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the subscribed challenges, opened from the discover feed's button: the list, unsubscribe
 * on the server, and back to the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribedChallengesTest {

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
        ChallengeStore.Challenge sunset = Store.get().challenges.newChallenge("bob", "Sunset", "Red skies", 1, ChallengeStore.now());
        sunset.subscribers.add("alice");
        Store.get().challenges.newChallenge("bob", "Other", "", 1, ChallengeStore.now());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenSession.waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.feedRecyclerView))
                .getAdapter().getItemCount() > 2);

        activity.findViewById(R.id.shopButton).performClick();
        MainScreenSession.waitFor(() -> shown(activity) instanceof ChallengeListFragment);
        ListView list = shown(activity).requireView().findViewById(R.id.challenge_list);
        ChallengeAdapter adapter = (ChallengeAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // #Sunset, then the seeded ad that closes a first page
        MainScreenSession.waitFor(() -> adapter.getCount() == 2);
        // the answer's counters reached the tabs' badges (by their menu item ids)
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertFalse(nav.getOrCreateBadge(R.id.nav_friends).isVisible());

        // the ad's row, scrolled away and used again for #Sunset, shows the challenge's button
        View row = adapter.getView(0, adapter.getView(1, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.participate_button).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.challenge_user_icon).getVisibility());
        row.findViewById(R.id.morebutton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenSession.waitFor(() -> adapter.getCount() == 1);
        assertFalse(sunset.subscribers.contains("alice"));

        shown(activity).requireView().findViewById(R.id.btn_menu).performClick();
        MainScreenSession.waitFor(() -> shown(activity) instanceof app.ads.ui.ChallengesFragment);
        assertEquals(R.id.nav_challenges, nav.getSelectedItemId());
    }

    @Test
    public void aNextPageCancelledByLeavingIsAskedAgainOnReturn() throws Exception {
        MainScreenSession.signIn("alice");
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
        controller.pause();
        controller.resume();
        shadowOf(list).getOnScrollListener().onScroll(list, 6, 5, 12);
        MainScreenSession.waitFor(() -> adapter.getCount() == 13);
    }
}
