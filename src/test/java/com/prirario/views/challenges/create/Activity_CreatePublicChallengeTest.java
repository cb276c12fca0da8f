/*
 * Walks the challenge-creation flow through Robolectric with CameraTestSteps. A photo is taken,
 * and DisplayPhotoActivity's publish item starts Activity_CreatePublicChallenge, which is then
 * filled in and submitted. The result is checked both in the Store and through
 * ChallengeApi.getNewChallenges. A second test opens the create screen directly and checks how the
 * toolbar's submit item and the title's error follow the text typed. setUp keeps the Application
 * returned by CameraTestSteps.setUp, which the ChallengeApi call needs.
 */
package com.prirario.views.challenges.create;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import api.ChallengeApi;
import app.challenge.PublicationType;

import com.google.android.material.chip.Chip;
import com.prirario.R;
import com.prirario.views.camera.CameraTestSteps;
import com.prirario.views.camera.DisplayPhotoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import stub.ChallengeStore;
import stub.Store;

/**
 * Job "create a challenge": the photo taken for a new challenge is previewed, then named,
 * described and filed under a category; once sent it shows in the list of new challenges.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity_CreatePublicChallengeTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = CameraTestSteps.setUp();
    }

    @Test
    public void newChallengeCreatedShowsInTheList() throws Exception {
        // Takes a photo with the challenge publication type and a 1:1 ratio; the intent returned
        // is the one that opens the preview.
        Intent previewIntent = CameraTestSteps.takePhoto(null, PublicationType.CHALLENGE.getValue(), "1:1");
        DisplayPhotoActivity preview = Robolectric.buildActivity(DisplayPhotoActivity.class, previewIntent).setup().get();
        CameraTestSteps.tapMenuItem(preview, R.id.action_publish);
        Intent createIntent = shadowOf(preview).getNextStartedActivity();
        assertEquals(Activity_CreatePublicChallenge.class.getName(), createIntent.getComponent().getClassName());

        Activity_CreatePublicChallenge create = Robolectric.buildActivity(Activity_CreatePublicChallenge.class, createIntent).setup().get();
        // Gives the main looper 100 ms so that work the activity posts during setup has run before
        // the fields are filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) create.findViewById(R.id.new_challenge_title)).setText("Morning_fog");
        ((EditText) create.findViewById(R.id.new_challenge_description)).setText("Fog over the river at dawn");
        ((Chip) create.findViewById(R.id.newPublicChallenge_chip_food)).setChecked(true);
        CameraTestSteps.tapMenuItem(create, R.id.action_submit);
        // Waits until the activity finishes after submitting, and only then reads the store.
        CameraTestSteps.waitFor(create::isFinishing);

        // The store keeps the hashtag as typed, without a '#'.
        ChallengeStore.Challenge created = Store.get().challenges.byHashtag("Morning_fog");
        assertNotNull(created);
        assertEquals(ChallengeApi.ChallengeCategory.FOOD.getCode(), created.category);
        assertEquals("Fog over the river at dawn", created.description);

        // Both listener callbacks fill this reference, so the wait below also ends on failure, and
        // the JSON parse then throws.
        AtomicReference<String> answer = new AtomicReference<>();
        new ChallengeApi(app).getNewChallenges(new ChallengeApi.ChallengeListener() {
            @Override
            public void onSuccess(String response) {
                answer.set(response);
            }

            @Override
            public void onFailure(String error) {
                answer.set(error);
            }
        }, "0");
        CameraTestSteps.waitFor(() -> answer.get() != null);
        JSONArray challenges = new JSONObject(answer.get()).getJSONArray("challenges");
        boolean listed = false;
        for (int i = 0; i < challenges.length(); i++) {
            // Hashtags in the list may carry a leading '#', so one is stripped before comparing;
            // the |= keeps listed true once any row matches.
            listed |= challenges.getJSONObject(i).getString("challenge_hashtag").replaceFirst("^#", "").equals("Morning_fog");
        }
        assertTrue(listed);
    }

    @Test
    public void submitNeedsAValidNameAndADescription() throws Exception {
        // Opens the create screen with no photo step, setting only the challenge_hashtag extra to
        // the challenge type.
        Intent intent = new Intent(app, Activity_CreatePublicChallenge.class)
                .putExtra("challenge_hashtag", PublicationType.CHALLENGE.getValue());
        Activity_CreatePublicChallenge create = Robolectric.buildActivity(Activity_CreatePublicChallenge.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar toolbar = create.findViewById(R.id.toolbar);
        EditText title = create.findViewById(R.id.new_challenge_title);
        EditText description = create.findViewById(R.id.new_challenge_description);

        title.setText("Night_sky");
        // Submit is enabled only when title and description are both valid, so a title alone
        // leaves it off.
        assertFalse("no description yet", toolbar.getMenu().findItem(R.id.action_submit).isEnabled());
        description.setText("Stars");
        assertTrue(toolbar.getMenu().findItem(R.id.action_submit).isEnabled());
        assertNull(title.getError());

        // A title with a space disables submit and also sets the invalid_challenge_name error on
        // the field.
        title.setText("Night sky");
        assertFalse("a space is not allowed", toolbar.getMenu().findItem(R.id.action_submit).isEnabled());
        assertEquals(create.getString(R.string.invalid_challenge_name), String.valueOf(title.getError()));
        title.setText("Café");
        assertFalse("only ASCII letters", toolbar.getMenu().findItem(R.id.action_submit).isEnabled());
        title.setText("Night_sky");
        // Builds a 256-character string of 'a' from a zeroed char array; one character over 255
        // disables submit.
        description.setText(new String(new char[256]).replace('\0', 'a'));
        assertFalse("255 characters at most", toolbar.getMenu().findItem(R.id.action_submit).isEnabled());
    }
}
