/*
 * Drives the camera screen's location button against FusedLocationShadow and GeocoderShadow, which
 * the Config annotation installs for every test here. The first test grants the permission through
 * the permission screen, lets the place be looked up on resume, picks a nearby city from a sheet
 * and checks the coordinates the publication was stored with. The second walks through the
 * messages for services off, no fix yet and a place nobody can name. The third turns automatic
 * location off from the settings sheet. Every wait idles the main looper, where answers arrive.
 */
package com.prirario.views.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.challenge.PublicationType;
import app.challenge.UserSession;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.prirario.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.ChallengeStore;
import stub.Store;

/**
 * Job "place of a photo": once the fused location client has a fix, the camera screen names the
 * place (the device Geocoder, then api.LocationApi on the replacement server), offers the nearby
 * cities, and the photo is published with the place's coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FusedLocationShadow.class, GeocoderShadow.class})
public class PhotoPlaceTest {

    private Application app;
    // Created anew in each setUp, after Store.reset, so every test publishes to a fresh challenge.
    private ChallengeStore.Challenge challenge;

    @Before
    public void setUp() throws Exception {
        app = CameraTestSteps.setUp();
        // Both shadows keep their places and fix in static fields; resetting them here stops one
        // test's fix or places from answering in the next.
        GeocoderShadow.reset();
        FusedLocationShadow.reset();
        challenge = Store.get().challenges.newChallenge("lena", "City_walls", "Old walls", 0, ChallengeStore.now());
    }

    @Test
    public void placeOfTheFixPickedNearbyAndSentWithThePhoto() throws Exception {
        // The fix lies within a fraction of a metre of the first place below, well inside
        // GeocoderShadow's 1 km limit.
        FusedLocationShadow.fix(48.85661394, 2.35221999);
        // the device's Geocoder names the country of the fix only: the server names the city
        GeocoderShadow.place(48.856614, 2.35222, null, "France");
        // Montmartre is 0.013514 degrees north of the fix, about 0.013514 × 111 = 1.50 km, so
        // GeocoderShadow's 1 km limit never answers the fix with it.
        GeocoderShadow.place(48.870128, 2.35222, "Montmartre", "France");

        ActivityController<CameraActivity> controller = CameraTestSteps.openCamera(String.valueOf(challenge.cid), "City_walls", challenge.description);
        CameraActivity camera = controller.get();
        MaterialButton location = camera.findViewById(R.id.location);

        // Without the location permission, the first tap opens LocationPermissionActivity instead
        // of looking anything up.
        location.performClick();
        Intent permissionIntent = shadowOf(camera).getNextStartedActivity();
        assertEquals(LocationPermissionActivity.class.getName(), permissionIntent.getComponent().getClassName());
        LocationPermissionActivity permission = Robolectric.buildActivity(LocationPermissionActivity.class, permissionIntent).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric shows no system dialog, so the permission is granted on the shadow app first
        // and the result is delivered by hand; the assertions show that this turns automatic
        // location on in UserSession.
        permission.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(permission.isFinishing());
        assertTrue(new UserSession(app).isAutomaticLocationEnabled());

        // back on the camera, the place is looked up by itself
        controller.pause().resume();
        // waitFor idles the main looper up to 1000 times with 10 ms pauses, so the server's answer
        // has time to arrive.
        CameraTestSteps.waitFor(() -> "\uD83D\uDCCD Paris, France".contentEquals(location.getText()));

        location.performClick();
        ShadowLooper.idleMainLooper();
        // The camera's tag for the nearby-cities sheet; if the tag changed, sheet would be null
        // here.
        Fragment sheet = camera.getSupportFragmentManager().findFragmentByTag("locationNearbyCitiesModalBottomSheet");
        assertNotNull(sheet);
        // The sheet's rows fill in only after an answer arrives, hence the wait before the click.
        CameraTestSteps.waitFor(() -> CameraTestSteps.find(sheet.requireView(), "\uD83D\uDCCD Montmartre, France") != null);
        CameraTestSteps.find(sheet.requireView(), "\uD83D\uDCCD Montmartre, France").performClick();
        // Picking a city sets the button's text at once, with no further wait.
        assertEquals("\uD83D\uDCCD Montmartre, France", location.getText().toString());

        camera.findViewById(R.id.capture).performClick();
        // crop runs the UCrop screen the capture started, hands its result back to the camera and
        // returns the preview intent.
        Intent previewIntent = CameraTestSteps.crop(camera, "1:1");
        DisplayPhotoActivity preview = Robolectric.buildActivity(DisplayPhotoActivity.class, previewIntent).setup().get();
        CameraTestSteps.tapMenuItem(preview, R.id.action_publish);
        // Success shows as the preview finishing; refused uploads leave it open.
        CameraTestSteps.waitFor(preview::isFinishing);

        List<ChallengeStore.Publication> publications = Store.get().challenges.publicationsOf(challenge);
        assertEquals(1, publications.size());
        // Montmartre's point, 1.5 km north of the fix
        assertEquals(48.870128, Double.parseDouble(publications.get(0).latitude), 0.000002);
        assertEquals(2.35222, Double.parseDouble(publications.get(0).longitude), 0.000001);
    }

    @Test
    public void withoutLocationServicesAFixOrAPlaceTheCameraSaysSo() throws Exception {
        // Granted up front, so the tap goes straight to the location checks instead of the
        // permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<CameraActivity> controller = CameraTestSteps.openCamera(String.valueOf(challenge.cid), "City_walls", challenge.description);
        CameraActivity camera = controller.get();
        MaterialButton location = camera.findViewById(R.id.location);
        LocationManager locationManager = (LocationManager) app.getSystemService(app.LOCATION_SERVICE);

        // location services off: the user is offered the system settings
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off, the tap offers the please_enable_location dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.please_enable_location), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // no fix yet: the camera says it is still looking
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A null fix makes the proxy's getCurrentLocation finish with a null Location, which the
        // camera answers with location_is_updating.
        FusedLocationShadow.fix = null;
        location.performClick();
        CameraTestSteps.waitFor(() -> app.getString(R.string.location_is_updating).equals(ShadowToast.getTextOfLatestToast()));

        // a fix at sea: the device names no town there, and the server knows no city near it
        FusedLocationShadow.fix(-40.0, -120.0);
        GeocoderShadow.place(-40.0, -120.0, null, "Pacific Ocean");
        location.performClick();
        // The failure leaves the button visible, showing only its prefix with no place name.
        CameraTestSteps.waitFor(() -> app.getString(R.string.location_request_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, location.getVisibility());
        assertEquals("\uD83D\uDCCD", location.getText().toString());
    }

    @Test
    public void locationSettingsTurnTheAutomaticPlaceOff() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Turned on before the camera opens, so the screen looks the place up by itself, without a
        // tap.
        new UserSession(app).setAutomaticLocationEnabled(true);
        FusedLocationShadow.fix(45.7640, 4.8357);
        // The place sits exactly on the fix (0 km, within 1 km) and carries a city, so the
        // Geocoder's answer is enough.
        GeocoderShadow.place(45.7640, 4.8357, "Lyon", "France");
        CameraActivity camera = CameraTestSteps.openCamera(String.valueOf(challenge.cid), "City_walls", challenge.description).get();
        MaterialButton location = camera.findViewById(R.id.location);
        // the device names the place itself
        CameraTestSteps.waitFor(() -> "\uD83D\uDCCD Lyon, France".contentEquals(location.getText()));

        camera.findViewById(R.id.locationSettingsButton).performClick();
        ShadowLooper.idleMainLooper();
        // The settings sheet has its own tag, separate from the nearby-cities sheet.
        Fragment sheet = camera.getSupportFragmentManager().findFragmentByTag("locationSettingModalBottomSheet");
        // The settings sheet shows the place currently found.
        assertNotNull(CameraTestSteps.find(sheet.requireView(), "\uD83D\uDCCD Lyon, France"));
        SwitchMaterial automatic = sheet.requireView().findViewById(R.id.location_settings_automatic);
        assertTrue(automatic.isChecked());
        // As the checks below show, one click switches the session flag off and clears the button
        // back to its prefix.
        automatic.performClick();

        assertFalse(new UserSession(app).isAutomaticLocationEnabled());
        assertEquals("\uD83D\uDCCD", location.getText().toString());
    }
}
