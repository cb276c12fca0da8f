/*
 * Checks the preview screen that follows the camera and the crop. Each refused-upload case builds
 * a preview from the intent takePhoto returns, taps publish, idles the main looper until a toast
 * appears and compares its text with the expected string resource. The preview must then still be
 * open, with no action view on its publish item. A second test checks that back asks first, and
 * that confirming finishes the preview and starts the camera again for the same hashtag.
 */
package com.prirario.views.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;

import app.challenge.PublicationType;

import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stub.ChallengeStore;
import stub.Store;

/**
 * The preview's answers to a refused upload: the server's error code picks the message, and the
 * preview stays with its publish button back, so the user can try again.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayPhotoActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Store.reset and a fresh sign-in before each test keep one test's publications out of the
        // next.
        app = CameraTestSteps.setUp();
    }

    @Test
    public void refusedUploadsSayWhyAndThePreviewStays() throws Exception {
        // The challenge starts two hours ago and its end is then moved to a minute ago, so it
        // exists but has ended.
        ChallengeStore.Challenge over = Store.get().challenges.newChallenge("lena", "Last_light", "Sunsets", 0, ChallengeStore.now() - 7200);
        over.endsAt = ChallengeStore.now() - 60;
        // "3": the challenge is over
        publishExpecting(String.valueOf(over.cid), "Last_light", R.string.api_error_comment_is_expired);
        // any other code ("4": no such challenge): the general message
        publishExpecting("99999", "Gone_challenge", R.string.senddata_error);
        // Neither refused upload was stored, so the ended challenge still has zero publications.
        assertEquals(0, Store.get().challenges.publicationsOf(over).size());
    }

    @Test
    public void backAsksBeforeDiscardingThePhoto() throws Exception {
        Intent previewIntent = CameraTestSteps.takePhoto("7", "Red_doors", "1:1");
        DisplayPhotoActivity preview = Robolectric.buildActivity(DisplayPhotoActivity.class, previewIntent).setup().get();
        // The first back only asks, so the preview is not finishing yet.
        preview.onBackPressed();
        assertFalse(preview.isFinishing());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive click queued before the finish and the
        // new start are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isFinishing());
        Intent camera = shadowOf(preview).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The hashtag is carried back, so the camera reopens for the same challenge.
        assertEquals("Red_doors", camera.getStringExtra("challenge_hashtag"));
    }

    private void publishExpecting(String cid, String hashtag, int message) throws Exception {
        // Without this reset, waitFor would see the first case's toast at once, and the second
        // case would compare the wrong text.
        ShadowToast.reset();
        Intent previewIntent = CameraTestSteps.takePhoto(cid, hashtag, "1:1");
        DisplayPhotoActivity preview = Robolectric.buildActivity(DisplayPhotoActivity.class, previewIntent).setup().get();
        CameraTestSteps.tapMenuItem(preview, R.id.action_publish);
        // The server's answer arrives on the main looper, which waitFor idles until a toast
        // exists.
        CameraTestSteps.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(preview.isFinishing());
        MenuItem publish = CameraTestSteps.findToolbar(preview.getWindow().getDecorView()).getMenu().findItem(R.id.action_publish);
        // No action view left on the publish item means it is back as a plain, tappable button for
        // a retry.
        assertNull(publish.getActionView());
    }
}
