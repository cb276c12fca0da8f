/*
 * Robolectric tests of the camera screen, its crop step and the preview that publishes the result.
 * CameraTestSteps sets up the app and opens the camera either with a challenge id, hashtag and
 * description, or with PICTURE_PROFILE as the hashtag and no challenge. The gallery is a stub
 * content provider that each test fills through galleryHas. Tests drive the screen with clicks,
 * key events and permission results, read toasts and started intents from Robolectric shadows, and
 * check the outcome in the stub Store and in preferences. Publishing reaches the stub server
 * asynchronously, so each test waits for the preview to finish before reading the Store.
 */
package com.prirario.views.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceView;

import app.challenge.PublicationPrefs;
import app.challenge.PublicationType;
import app.challenge.UserSession;

import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import stub.ChallengeStore;
import stub.Store;

/**
 * Job "take and publish a photo": from the camera screen the feed opens, a photo taken (or picked
 * in the gallery), cropped, previewed and published in the challenge (or set as the profile
 * picture) through ImageUploader, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * The application returned by CameraTestSteps.setUp, used for preferences, strings,
     * permissions and the cache directory.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = CameraTestSteps.setUp();
        // pictures is static and outlives a test, so it is emptied before the provider is
        // registered again.
        GalleryProvider.pictures.clear();
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
    }

    @Test
    public void photoTakenCroppedAndPublishedInTheChallenge() throws Exception {
        // The challenge is created in the stub Store so that its cid can be passed to the camera
        // screen as a string.
        ChallengeStore.Challenge challenge = Store.get().challenges.newChallenge("lena", "Red_doors", "Doors painted red", 0, ChallengeStore.now());
        CameraActivity camera = CameraTestSteps.openCamera(String.valueOf(challenge.cid), "Red_doors", challenge.description).get();

        camera.findViewById(R.id.capture).performClick();
        // crop is given the ratio 3:4 and returns the intent that opens the preview; the camera
        // screen must already be finishing.
        Intent previewIntent = CameraTestSteps.crop(camera, "3:4");
        assertTrue(camera.isFinishing());

        DisplayPhotoActivity preview = Robolectric.buildActivity(DisplayPhotoActivity.class, previewIntent).setup().get();
        CameraTestSteps.tapMenuItem(preview, R.id.action_publish);
        // waitFor polls until the preview finishes, after which the Store must hold exactly one
        // publication by the test user.
        CameraTestSteps.waitFor(preview::isFinishing);

        List<ChallengeStore.Publication> publications = Store.get().challenges.publicationsOf(challenge);
        assertEquals(1, publications.size());
        assertEquals(CameraTestSteps.USER, publications.get(0).username);
        // the server reads the picture it got: the crop screen really cut it to 3:4
        assertEquals("3:4", publications.get(0).mediaRatio);
        // A successful publication also marks the publication list as needing a refresh.
        assertTrue(PublicationPrefs.needsPublicationsRefresh(app));
    }

    @Test
    public void galleryPictureCroppedAndSetAsProfilePicture() throws Exception {
        // A real 640 by 480 PNG is written to the cache directory, so the upload can be decoded
        // and measured at the end.
        File picture = new File(app.getCacheDir(), "IMG_20240601.png");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The provider answers this URI with the file's path and its byte length as the size.
        galleryHas(picked, picture.getPath(), String.valueOf(picture.length()));
        // The supplier opens a new stream on each call, so the picture can be read more than once.
        // A failed open is rethrown as an unchecked exception because the Supplier cannot throw
        // checked ones.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(picture);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        ActivityController<CameraActivity> controller = CameraTestSteps.openCamera(null, PublicationType.PICTURE_PROFILE.getValue(), null);
        CameraActivity camera = controller.get();
        camera.findViewById(R.id.gallery).performClick();
        // The gallery button starts a pick for result, and the test answers it itself through
        // receiveResult.
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // a profile picture is offered the square only
        Intent previewIntent = CameraTestSteps.crop(camera, "1:1");
        // The preview receives the picture's extension, .png like the picked file, and no latitude
        // extra.
        assertEquals(".png", previewIntent.getStringExtra("challenge_movie_picture_extension"));
        assertFalse(previewIntent.hasExtra("latitude"));

        DisplayPhotoActivity preview = Robolectric.buildActivity(DisplayPhotoActivity.class, previewIntent).setup().get();
        CameraTestSteps.tapMenuItem(preview, R.id.action_publish);
        CameraTestSteps.waitFor(preview::isFinishing);

        String stored = Store.get().users.get(CameraTestSteps.USER).pictureProfile;
        assertNotNull(stored);
        assertTrue(stored.endsWith(".png"));
        assertEquals(stored, new UserSession(app).getPictureProfile());
        // The stub server keeps uploads under PhotoChallenge_ followed by the stored name.
        byte[] uploaded = Store.get().pictures.get("PhotoChallenge_" + stored);
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(uploaded));
        // Cropping 640 by 480 to 1:1 keeps a square as wide as the shorter side, so the upload is
        // 480 by 480.
        assertEquals(480, image.getWidth());
        assertEquals(480, image.getHeight());
    }

    @Test
    public void galleryTakesOnlyJpgOrPngUpTo20MB() throws Exception {
        CameraActivity camera = CameraTestSteps.openCamera(null, PublicationType.PICTURE_PROFILE.getValue(), null).get();
        // A gif path is refused by its type, whatever its size.
        pick(camera, "/sdcard/DCIM/party.gif", "1000");
        assertEquals(app.getString(R.string.invalid_extension_for_picture), ShadowToast.getTextOfLatestToast());
        // 20000001 is one byte over 20,000,000. The upper-case JPG passes the type check, so it is
        // the size check that refuses it.
        pick(camera, "/sdcard/DCIM/huge.JPG", "20000001");
        assertEquals(app.getString(R.string.picture_too_large), ShadowToast.getTextOfLatestToast());
        // a provider that gives no path: no known type either
        pick(camera, null, "1000");
        assertEquals(app.getString(R.string.invalid_extension_for_picture), ShadowToast.getTextOfLatestToast());
        // None of the three refused picks started the crop screen.
        assertNull("no crop", shadowOf(camera).getNextStartedActivityForResult());
        // nor a size: the picture is not refused for it
        pick(camera, "/sdcard/DCIM/beach.jpg", null);
        assertNotNull("a crop", shadowOf(camera).getNextStartedActivityForResult());
    }

    @Test
    public void withoutStorageTheCameraOpensAgainForTheSameChallenge() {
        CameraActivity camera = CameraTestSteps.openCamera("7", "Red_doors", "Doors painted red").get();
        // With external storage unmounted, the gallery button fails: the screen shows a toast,
        // finishes, and starts itself again with the same challenge id and hashtag.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        camera.findViewById(R.id.gallery).performClick();
        assertEquals(app.getString(R.string.image_store_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());

        Intent again = shadowOf(camera).getNextStartedActivity();
        assertEquals("7", again.getStringExtra("challenge_cid"));
        assertEquals("Red_doors", again.getStringExtra("challenge_hashtag"));
        // Building the restarted screen from that intent must not throw.
        Robolectric.buildActivity(CameraActivity.class, again).setup();
    }

    /** Without front camera and with the camera not yet allowed; then two quick releases of a volume key. */
    @Test
    public void theVolumeKeysTakeOnePhotoAndOnlyOnceTheCameraIsUp() {
        // Only a back camera is registered, so opening the screen shows the no-front-camera toast.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = CameraTestSteps.openCamera(null, PublicationType.PICTURE_PROFILE.getValue(), null).get();
        assertEquals(app.getString(R.string.no_front_camera), ShadowToast.getTextOfLatestToast());
        KeyEvent release = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // Before the permission is granted, a volume-key release is still consumed and returns
        // true.
        assertTrue(camera.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, release));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered the way the system would deliver it after the dialog; idling the
        // looper lets the camera start.
        camera.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        // Drains every started-for-result intent recorded so far, so the two checks below see only
        // what the key presses start.
        while (shadowOf(camera).getNextStartedActivityForResult() != null) {
            // the permission requests
        }
        // Two releases in a row must give a single crop screen, so the second lookup returns null.
        camera.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, release);
        camera.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, release);
        assertNotNull("a crop", shadowOf(camera).getNextStartedActivityForResult());
        assertNull("only one", shadowOf(camera).getNextStartedActivityForResult());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatCannotBeOpenedIsSaidSoAndCaptureWithFlashDoesNoHarm() {
        // isFlahsOn is the preference key the screen reads; the flash is set on before the camera
        // fails to open.
        app.getSharedPreferences("camera", 0).edit().putBoolean("isFlahsOn", true).commit();
        CameraActivity camera = CameraTestSteps.openCamera(null, PublicationType.PICTURE_PROFILE.getValue(), null).get();
        // BusyCamera makes every open throw, and the screen reports this with the
        // service_unavailable toast.
        assertEquals(app.getString(R.string.service_unavailable), ShadowToast.getTextOfLatestToast());
        // Capture with no open camera and the flash on ends with the screen finishing rather than
        // an exception.
        camera.findViewById(R.id.capture).performClick();
        assertTrue(camera.isFinishing());
    }

    /** The camera in use by another app. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Replaces Camera.open in tests that list this shadow in Config, throwing as a camera held
         * by another app would.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** Paused and resumed while its surface stays (a screen that doesn't cover it came and went). */
    @Test
    public void theReopenedCameraShowsItsPreviewAgain() {
        ActivityController<CameraActivity> controller = CameraTestSteps.openCamera(null, PublicationType.PICTURE_PROFILE.getValue(), null);
        CameraFragment fragment = controller.get().cameraFragment;
        // The test calls surfaceCreated itself so the fragment has a surface; nothing destroys
        // that surface before the pause.
        fragment.surfaceCreated(((SurfaceView) fragment.requireView()).getHolder());
        controller.pause().resume();
        // The private field camera holds the camera opened again on resume, and its shadow must be
        // previewing.
        Camera reopened = ReflectionHelpers.getField(fragment, "camera");
        assertTrue(shadowOf(reopened).isPreviewing());
    }

    @Test
    public void theCameraAsksForItsPermissionFirst() {
        // The permission is denied before the screen opens, so the screen shows the allow button
        // instead of the capture button.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = CameraTestSteps.openCamera(null, PublicationType.PICTURE_PROFILE.getValue(), null).get();
        assertNotNull(camera.findViewById(R.id.allow_camera_button));
        assertNull(camera.findViewById(R.id.capture));
        String[] asked = {Manifest.permission.CAMERA};

        // A denial keeps the allow button and shows a toast; a later grant replaces it with the
        // capture controls.
        camera.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNotNull(camera.findViewById(R.id.allow_camera_button));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        camera.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(camera.findViewById(R.id.capture));
    }

    @Test
    public void theFrontCameraHasNoFlash() {
        CameraActivity camera = CameraTestSteps.openCamera(null, PublicationType.PICTURE_PROFILE.getValue(), null).get();
        camera.findViewById(R.id.switch_camera).performClick();
        // Switching opens camera 1 and saves its id under idCamera in the camera preferences.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, app.getSharedPreferences("camera", 0).getInt("idCamera", 0));
        camera.findViewById(R.id.flash).performClick();
        // The front camera refuses the flash with a toast and leaves isFlahsOn false; back on
        // camera 0, the same click turns it on.
        assertEquals(app.getString(R.string.no_flash), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("camera", 0).getBoolean("isFlahsOn", false));

        camera.findViewById(R.id.switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.flash).performClick();
        assertTrue(app.getSharedPreferences("camera", 0).getBoolean("isFlahsOn", false));
    }

    /** The gallery answers with a picture of this path and size. */
    private void pick(CameraActivity camera, String path, String size) {
        // The URI's last segment comes from the path's hash, so different paths normally get
        // different entries. A null path becomes the text "null" and still gets one.
        Uri picked = Uri.parse("content://media/external/images/media/" + Math.abs(String.valueOf(path).hashCode()));
        galleryHas(picked, path, size);
        camera.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static void galleryHas(Uri picture, String path, String size) {
        // These are the two columns the camera screen reads from the gallery; either may be null
        // to model a provider that does not supply it.
        Map<String, Object> columns = new HashMap<>();
        columns.put(MediaStore.Images.Media.DATA, path);
        columns.put(MediaStore.Images.Media.SIZE, size);
        GalleryProvider.pictures.put(picture, columns);
    }
}
