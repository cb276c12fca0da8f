/*
 * Exercises the discover tab and the best challenge screen of MainActivity, using challenges
 * created directly in the server's ChallengeStore. shown takes the first added, non-hidden
 * fragment as the current screen, and tiles counts the grid's challenges through the adapter
 * inside the grid's wrapper. Every check on data from the server polls the main looper with
 * MainScreenSession.waitFor. picture encodes a small PNG in memory for use as a publication's
 * bytes.
 */
package app.ui.challenges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.prirario.MainActivity;
import com.prirario.MainScreenSession;
import com.prirario.R;
import com.prirario.views.challenges.categories.ChallengeCategoriesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import best.BestChallengeFragment;
import stub.ChallengeStore;
import stub.Store;

/**
 * Job 4: the discover tab, a grid of the server's new challenges with category chips, reloaded
 * when the tab is selected again; its menu opens the best challenge (job 5), which shows the
 * challenge the server puts forward.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTabTest {

    /**
     * Returns the first fragment in the manager's list order that is added and not hidden, or null
     * if there is none. If more than one is visible, list order decides which one is returned.
     */
    private static Fragment shown(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    /**
     * The grid's adapter is cast to WrapperListAdapter and unwrapped, so the count leaves out any
     * rows the wrapper adds of its own. A first tile therefore gives 1, not 1 plus the extra rows.
     */
    private static int tiles(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.gridView);
        return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Builds an 8 by 8 RGB image, which is all black because a new BufferedImage starts zeroed,
     * and writes it as PNG bytes. ImageIO is the desktop Java API, available because these tests
     * run on the JVM.
     */
    private static byte[] picture() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void gridOfNewChallengesReloadsOnReselectAndChipsOpenTheirCategory() throws Exception {
        MainScreenSession.signIn("alice");
        ChallengeStore store = Store.get().challenges;
        ChallengeStore.Challenge sunset = store.newChallenge("bob", "Sunset", "Red skies", 1, ChallengeStore.now());
        // The store creates a publication by bob holding the PNG bytes and returns it. The test
        // then stores it back on the challenge as its cover.
        sunset.cover = store.newPublication(sunset, "bob", picture(), "png", null, null, ChallengeStore.now());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectTab(R.id.nav_challenges_global);
        // The wait needs both the tab's fragment and one tile, since the fragment can be shown
        // before the server's list has arrived.
        MainScreenSession.waitFor(() -> shown(activity) instanceof ChallengesFragment && tiles(activity) == 1);

        // This challenge is added on the server only, so the count can reach 2 only if selecting
        // the already selected tab fetches the list again.
        store.newChallenge("carol", "Rain", "", 2, ChallengeStore.now());
        activity.selectTab(R.id.nav_challenges_global);
        MainScreenSession.waitFor(() -> tiles(activity) == 2);

        Chip sport = activity.findViewById(R.id.newPublicChallenge_chip_sport);
        sport.performClick();
        // The category id travels as a string extra holding the enum's numeric code, for example
        // the code of SPORT turned into text.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChallengeCategoriesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(api.ChallengeApi.ChallengeCategory.SPORT.getCode()), opened.getStringExtra("categoryId"));

        // The menu item is delivered straight to the visible fragment's onOptionsItemSelected
        // through a RoboMenuItem, so no options menu has to be inflated or clicked.
        shown(activity).onOptionsItemSelected(new RoboMenuItem(R.id.action_best_challenge));
        MainScreenSession.waitFor(() -> shown(activity) instanceof BestChallengeFragment);
        TextView hashtag = activity.findViewById(R.id.best_challenge_hashtag);
        // The expected hashtag is the Sunset challenge's title with a leading "#", and it arrives
        // from the server, so the test polls for it.
        MainScreenSession.waitFor(() -> "#Sunset".contentEquals(hashtag.getText()));

        // Back must return to the discover tab. The loop then checks every fragment, so a best
        // challenge fragment that was merely hidden would fail too.
        activity.onBackPressed();
        MainScreenSession.waitFor(() -> shown(activity) instanceof ChallengesFragment);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertTrue(!(f instanceof BestChallengeFragment));
        }
    }

    @Test
    public void aReloadStillComesInWhileTheScreenIsLeft() throws Exception {
        MainScreenSession.signIn("alice");
        ChallengeStore store = Store.get().challenges;
        store.newChallenge("bob", "Sunset", "", 1, ChallengeStore.now());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.selectTab(R.id.nav_challenges_global);
        MainScreenSession.waitFor(() -> shown(activity) instanceof ChallengesFragment && tiles(activity) == 1);

        // a pull to refresh, and another screen opened at once
        store.newChallenge("carol", "Rain", "", 2, ChallengeStore.now());
        ((ChallengesFragment) shown(activity)).onRefresh();
        // Pausing right after onRefresh leaves the screen while the request is still running. The
        // wait then needs the answer applied to the grid while the activity is paused, and the
        // activity is resumed afterwards.
        controller.pause();
        MainScreenSession.waitFor(() -> tiles(activity) == 2);
        controller.resume();
    }
}
