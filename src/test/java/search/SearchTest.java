/*
 * Robolectric test of player search on MainActivity's discover tab, with bobby added directly to
 * the stub server's users. shown() finds the fragment on screen by returning the first one that is
 * added and not hidden, or null if there is none. The test checks the header, the minimum query
 * length, the result dialog, and that back restores the tab with the search box cleared and
 * hidden.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirario.MainActivity;
import com.prirario.MainScreenSession;
import com.prirario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Store;

/**
 * Job 5, search: the discover tab's header opens it; 3 to 20 characters look players up on the
 * server; a name opens that player's dialog; back closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static Fragment shown(MainActivity activity) {
        // The fragment manager's list order decides the result, so if two fragments were added and
        // visible, the first one would be returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void headerSearchFindsPlayersOnTheServerAndOpensTheirDialog() throws Exception {
        MainScreenSession.signIn("alice");
        // The account has only a username, which is what the result row and the dialog title show.
        Store.User bob = new Store.User();
        bob.username = "bobby";
        Store.get().users.put("bobby", bob);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectTab(R.id.nav_challenges_global);
        View header = activity.findViewById(R.id.actionLayout);
        MainScreenSession.waitFor(() -> header.getVisibility() == View.VISIBLE);

        // a second tap before the search screen has hidden the header opens it once
        header.performClick();
        header.performClick();
        MainScreenSession.waitFor(() -> shown(activity) instanceof SearchFragment);
        EditText box = activity.findViewById(R.id.editFilter);
        ListView results = activity.findViewById(R.id.search_results);

        box.setText("bo");
        // Two characters are fewer than the three the search needs, so no result is awaited and
        // the list must still be empty.
        MainScreenSession.waitFor(() -> true);
        assertEquals(0, results.getAdapter().getCount());

        box.setText("bob");
        MainScreenSession.waitFor(() -> results.getAdapter().getCount() == 1);
        // Clicking the only result opens an AlertDialog whose title field shows the name prefixed
        // with "@".
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = dialog.findViewById(R.id.challenge_dialog_hashtag);
        assertEquals("@bobby", title.getText().toString());
        dialog.dismiss();

        activity.onBackPressed();
        MainScreenSession.waitFor(() -> shown(activity) instanceof app.ui.challenges.ChallengesFragment);
        // Back returns to ChallengesFragment, and the search box is emptied and no longer visible.
        assertEquals("", box.getText().toString());
        assertFalse(box.getVisibility() == View.VISIBLE);
    }
}
