package com.prirario.views.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import app.challenge.UserSession;

import com.prirario.R;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

import stub.Store;
import stub.StubServer;

/**
 * What the camera tests share: a device with a back and a front camera and the permissions
 * granted, a user signed in on the replacement server and in the app, and the steps a user takes
 * between the screens (take the photo, crop it).
 */
public final class CameraTestSteps {

    public static final String USER = "camille";

    private CameraTestSteps() {
    }

    /** The device, the server and the signed-in user. */
    public static Application setUp() throws Exception {
        StubServer.start();
        Store.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);

        Store.User user = new Store.User();
        user.username = USER;
        user.email = USER + "@mail.example";
        user.password = "secret";
        user.createdAt = "2024-01-01 10:00:00";
        Store.get().users.put(USER, user);
        user.token = "token-" + USER + "-" + System.nanoTime();
        user.tokenTime = System.currentTimeMillis() / 1000 + 3600;
        // the app keeps the session the way the login screen does
        new UserSession(app).saveUserFromJson(new JSONObject().put("user", new JSONObject()
                .put("email", user.email).put("username", USER).put("created_at", user.createdAt)
                .put("token", user.token).put("token_time", String.valueOf(user.tokenTime))
                .put("picture_profile", JSONObject.NULL).put("favoriteChallengeCategories", new JSONArray())
                .put("nbChallengesWon", 0).put("ratingAppStatus", 0)));
        return app;
    }

    /** The camera screen as the feed opens it for a challenge (or a new challenge, or the profile picture). */
    public static ActivityController<CameraActivity> openCamera(String cid, String hashtag, String description) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        if (cid != null) {
            intent.putExtra("challenge_cid", cid);
        }
        intent.putExtra("challenge_hashtag", hashtag);
        intent.putExtra("challenge_description", description);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    /**
     * Crops the picture on the crop screen the camera opened, with the ratio titled ratioTitle,
     * and hands the answer back to the camera; returns the preview screen the camera then starts.
     */
    public static Intent crop(CameraActivity camera, String ratioTitle) {
        Intent cropIntent = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        ActivityController<UCropActivity> cropController = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup();
        UCropActivity cropScreen = cropController.get();
        View ratio = find(cropScreen.getWindow().getDecorView(), ratioTitle);
        assertNotNull("ratio " + ratioTitle + " offered", ratio);
        ratio.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar toolbar = findToolbar(cropScreen.getWindow().getDecorView());
        Menu menu = toolbar.getMenu();
        MenuItem cropItem = menu.getItem(0);
        cropScreen.onOptionsItemSelected(cropItem);
        assertTrue(cropScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        shadowOf(camera).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        Intent preview = shadowOf(camera).getNextStartedActivity();
        assertEquals(DisplayPhotoActivity.class.getName(), preview.getComponent().getClassName());
        return preview;
    }

    /** Takes a photo with the camera screen opened for cid/hashtag, crops it to ratioTitle; returns the preview screen's intent. */
    public static Intent takePhoto(String cid, String hashtag, String ratioTitle) {
        CameraActivity camera = openCamera(cid, hashtag, null).get();
        camera.findViewById(R.id.capture).performClick();
        return crop(camera, ratioTitle);
    }

    /** Picks the menu item of a screen's toolbar, as a tap on it does. */
    public static void tapMenuItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuItem item = findToolbar(activity.getWindow().getDecorView()).getMenu().findItem(id);
        assertNotNull(item);
        assertTrue(item.isEnabled());
        activity.onOptionsItemSelected(item);
    }

    /** Runs the main looper until the condition holds (answers of the server arrive there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
