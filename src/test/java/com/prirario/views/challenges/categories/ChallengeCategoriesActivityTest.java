/*
 * Starts the replacement server, resets its store, signs a user in and creates three challenges,
 * two in category 3 and one in category 4, then opens the category screen with categoryId "3". The
 * grid must fill with exactly the two matching challenges, fill again after a recreate, and reload
 * on a toolbar tap to pick up a third matching challenge added afterwards.
 */
package com.prirario.views.challenges.categories;

import static com.prirario.views.challenges.ChallengeTestHelp.await;
import static com.prirario.views.challenges.ChallengeTestHelp.challenges;
import static com.prirario.views.challenges.ChallengeTestHelp.onServer;
import static com.prirario.views.challenges.ChallengeTestHelp.signIn;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.prirario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.ChallengeStore;
import stub.Store;
import stub.StubServer;

/** One category's challenges, opened as a category chip of the discover screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeCategoriesActivityTest {

    @Test
    public void showsTheChallengesOfTheCategoryOnly() throws Exception {
        StubServer.start();
        Store.reset();
        Context context = RuntimeEnvironment.getApplication();
        signIn(context, onServer("ana"));
        long now = ChallengeStore.now();
        // The fourth argument is the category the categoryId extra filters on: two challenges get
        // 3 and one gets 4, so 2 rows are expected.
        challenges().newChallenge("ana", "Cinema", "Films", 3, now - 2);
        challenges().newChallenge("ana", "Series", "Shows", 3, now - 1);
        challenges().newChallenge("ana", "Pasta", "Food", 4, now);

        Intent intent = new Intent(context, ChallengeCategoriesActivity.class);
        intent.putExtra("categoryId", "3");
        // The cast picks the CharSequence overload of putExtra, so the title is stored as a
        // CharSequence rather than a String.
        intent.putExtra("categoryTitle", (CharSequence) "Movies");
        ActivityController<ChallengeCategoriesActivity> controller = Robolectric.buildActivity(ChallengeCategoriesActivity.class, intent).setup();
        ChallengeCategoriesActivity activity = controller.get();

        assertEquals("Movies", ((TextView) activity.findViewById(R.id.categories_toolbar_title)).getText().toString());
        GridView grid = activity.findViewById(R.id.categories_grid);
        // The list comes from the server on the main looper; await idles it for up to 10 s before
        // failing.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // recreated (a rotation), a tap on the toolbar still reloads the list
        ChallengeCategoriesActivity recreated = controller.recreate().get();
        // The recreated activity has new views, so the checks need its grid, not the first one.
        GridView shown = recreated.findViewById(R.id.categories_grid);
        await(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 2);
        // Created after the list is shown, so only the toolbar-triggered reload can bring the
        // count to 3.
        challenges().newChallenge("ana", "Drama", "Plays", 3, now + 1);
        recreated.findViewById(R.id.categories_toolbar).performClick();
        await(() -> shown.getAdapter().getCount() == 3);
    }
}
