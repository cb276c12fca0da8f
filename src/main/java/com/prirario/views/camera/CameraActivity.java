/*
 * Hosts a camera screen that first makes sure the camera permission (and, below Android 11, the
 * storage permission) is granted, then builds the capture layout around a CameraFragment. A photo
 * taken with the camera is saved as a JPEG in a pictures folder, while one picked from the gallery
 * is checked for extension and size. Either kind then goes through a UCrop crop screen, and the
 * cropped result is passed to DisplayPhotoActivity with the challenge extras and the chosen
 * coordinates. Unless the hashtag marks a profile picture, location buttons are added, and the
 * fused location client plus LocationHelper fill in a city label through the callbacks below.
 * Flash state and camera id are kept in the "camera" shared preferences.
 */
package com.prirario.views.camera;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.tasks.OnSuccessListener;

import app.challenge.LocationHelper;
import app.challenge.PublicationType;
import app.challenge.TimeUtils;
import app.challenge.UserSession;

import app.request.RequestManager;

import api.LocationApi;

import support.CameraFragmentListener;

import bottomsheet.LocationSettingsBottomSheet;
import bottomsheet.NearbyCitiesBottomSheet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.prirario.R;
import com.prirario.model.Coordinates;
import com.prirario.model.LocationResponseApi;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.UUID;

public class CameraActivity extends AppCompatActivity implements CameraFragmentListener,
        LocationSettingsBottomSheet.SettingsListener,
        LocationHelper.LocationCallback,
        NearbyCitiesBottomSheet.CitySelectionListener {
    private Camera camera;
    /**
     * Static, so it keeps its value across instances of this activity in the same process;
     * switchCamera writes it together with the "idCamera" preference.
     */
    private static int lastCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Only findFrontCameraId sets this, and only to true; nothing resets it.
     */
    private boolean hasFrontCamera = false;
    /**
     * Mirrors the "isFlahsOn" preference: loaded by updateFlashIcon, changed by toggleFlash and
     * passed to takePhoto.
     */
    private boolean flashOn;
    /**
     * Same value as STORAGE_REQUEST, but the two arrive through different callbacks
     * (onActivityResult and onRequestPermissionsResult), so they never meet.
     */
    private static int pickImageRequestCode = 1;
    /**
     * The three challenge fields come from the launching intent in onCreate and are forwarded to
     * the preview screen; the hashtag also selects profile-picture handling.
     */
    private String challengeCid;
    private String challengeHashtag;
    private String challengeDescription;
    /**
     * Null until setupCameraLayout runs, which is why key, touch and resume handling check it
     * first.
     */
    CameraFragment cameraFragment;
    private ImageButton captureButton;
    private ImageButton flashButton;
    private ImageButton comingSoonButton;
    private ImageButton galleryButton;
    private ImageButton switchCameraButton;
    private MaterialButton locationButton;
    private MaterialButton locationSettingsButton;
    private ProgressBar progressBar;
    /**
     * Created in setupLocationButtons, cleared by resetLocation and replaced by the lookup or city
     * callbacks.
     */
    private LocationResponseApi locationResponse;
    /**
     * Stays null for profile pictures because setupLocationButtons never runs then; otherwise it
     * starts at 0.0, 0.0 until a location is found or chosen.
     */
    private Coordinates coordinates;
    /**
     * Decides what the location button does: true opens the nearby-cities sheet, false starts a
     * new location request.
     */
    private boolean locationSelected = false;
    /**
     * Holds the automatic-location flag that onResume reads; dismissing the permission dialog
     * turns it off.
     */
    private UserSession locationSettings;
    /**
     * Keeps onResume from requesting a location before the location buttons and coordinates exist.
     */
    private boolean locationSetupDone = false;
    /**
     * Together with retryLocation, this limits automatic opening of the permission screen to once;
     * a tap on the location button sets retryLocation and allows one more.
     */
    private boolean permissionRequested = false;
    private boolean retryLocation = false;
    private FusedLocationProviderClient locationLoader;

    private static final int CAMERA_REQUEST = 2;
    private static final int STORAGE_REQUEST = 1;


    /**
     * Walks the camera indexes in order and returns the first front-facing one, or -1 if there is
     * none. For example, with back at 0 and front at 1 it returns 1 and sets hasFrontCamera.
     */
    private int findFrontCameraId() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                hasFrontCamera = true;
                break;
            }
        }
        return cameraId;
    }

    float pinchDistance;

    /**
     * Distance between the first two pointers, so the event must carry at least two; onTouchEvent
     * only calls it when getPointerCount() > 1. Pointers at (0,0) and (3,4) give 5.
     */
    private float getFingerSpacing(MotionEvent motionEvent) {
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Defaults to off when nothing is stored yet. The key must match the one toggleFlash writes,
     * spelling included.
     */
    private void updateFlashIcon() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("camera", MODE_PRIVATE);
        flashOn = sharedPreferences.getBoolean("isFlahsOn", false);
        if (flashOn) {
            flashButton.setImageResource(R.drawable.ic_flash_on);
        } else
            flashButton.setImageResource(R.drawable.ic_flash_off);
    }

    /**
     * Results do not come back here: the rounded coordinates go to LocationHelper, which answers
     * through onSuccess or onFailure. A missing permission sends the call to
     * handleLocationPermission, and a null fix schedules a retry.
     */
    private void requestLocation() {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            handleLocationPermission();
            return;
        }


        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // One enabled provider is enough to try; the settings dialog is shown only when both are
        // off.
        if (!gpsEnabled && !networkEnabled) {
            showLocationServicesDialog();
        } else {
            // The progress bar replaces the button here and is hidden again only in onSuccess or
            // onFailure, so it stays visible through null-location retries.
            showLocationProgress(true);
            LocationHelper locationHelper = new LocationHelper(getApplicationContext(), this);
            locationLoader = LocationServices.getFusedLocationProviderClient(this);
            locationLoader
                    .getCurrentLocation(100, null)
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                // Writes into the existing coordinates object, which exists
                                // because this path is reached only after setupLocationButtons has
                                // run.
                                coordinates.latitude = LocationHelper.roundCoordinate(location.getLatitude());
                                coordinates.longitude = LocationHelper.roundCoordinate(location.getLongitude());
                                // The -1 request id comes back in onSuccess, which does not use
                                // it.
                                locationHelper.lookupLocation(coordinates, -1);
                            } else {
                                retryLocationLater();
                            }
                        }
                    });
        }
    }

    /**
     * Shows a toast, then calls requestLocation again on the main thread after 5000 ms; this
     * repeats for each null fix, with no count.
     */
    private void retryLocationLater() {
        Toast.makeText(this, R.string.location_is_updating, Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLocation();
            }
        }, 5000);
    }

    /**
     * The button and the progress bar always take opposite visibilities: true shows the bar, false
     * shows the button.
     */
    private void showLocationProgress(boolean shouldEnable) {
        locationButton.setVisibility(shouldEnable ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(shouldEnable ? View.VISIBLE : View.GONE);
    }

    private boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Marks location as set up, starts from an empty response and zero coordinates, and wires both
     * location buttons.
     */
    private void setupLocationButtons() {

        locationSetupDone = true;
        locationResponse = new LocationResponseApi("", "", "");
        coordinates = new Coordinates(0.0, 0.0);


        locationButton = findViewById(R.id.location);
        locationButton.setVisibility(View.VISIBLE);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationSelected)
                    showNearbyCities();
                else {
                    // Lets handleLocationPermission open the permission screen again even though
                    // it was already opened once.
                    retryLocation = true;
                    requestLocation();
                }
            }
        });

        // When the platform says a rationale should be shown, the user has denied before, so the
        // label starts cleared.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            resetLocation();
        }

        locationSettingsButton = findViewById(R.id.locationSettingsButton);
        locationSettingsButton.setVisibility(View.VISIBLE);
        locationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationSettings();
            }
        });

        // Must be found here because showLocationProgress toggles this bar together with
        // locationButton.
        progressBar = findViewById(R.id.progress_bar);

    }

    /**
     * Replaces the permission layout with the camera layout and assigns every control field;
     * capture, flash, switching and volume-key shutter all depend on this having run.
     */
    private void setupCameraLayout() {
        setContentView(R.layout.camera_activity_layout);
        cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_fragment);

        MaterialButton closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        captureButton = findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                capturePhoto();
            }
        });

        comingSoonButton = findViewById(R.id.sound);
        comingSoonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sound button only shows a notice.
                Toast.makeText(getApplicationContext(), "Découvrez cette fonctionnalité dans les prochaines mises à jour !", Toast.LENGTH_LONG).show();
            }
        });

        galleryButton = findViewById(R.id.gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pickFromGallery();
            }
        });

        switchCameraButton = findViewById(R.id.switch_camera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchCamera();
            }
        });

        flashButton = findViewById(R.id.flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleFlash();
            }
        });

        // Must come after flashButton is assigned, since it sets that button's icon.
        updateFlashIcon();

        // Profile pictures carry no location
        if (!challengeHashtag.equals(PublicationType.PICTURE_PROFILE.getValue()))
            setupLocationButtons();

    }

    /**
     * Shown each time setupCameraWithPermissions runs; the allow button runs that whole check
     * again.
     */
    private void setupPermissionLayout() {
        setContentView(R.layout.camera_activity_permission);

        MaterialButton permissionCameraCloseButton = findViewById(R.id.close_button);
        permissionCameraCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        Button permissionCameraAllowButton = findViewById(R.id.allow_camera_button);
        permissionCameraAllowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setupCameraWithPermissions();
            }
        });
    }

    /**
     * The picked image comes back to onActivityResult under pickImageRequestCode; without mounted
     * storage the activity restarts with an error toast.
     */
    private void launchGalleryPicker() {
        if (isExternalStorageMounted()) {
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickImageIntent, pickImageRequestCode);
            overridePendingTransition(0, 0);
        } else {
            finishWithError(getString(R.string.image_store_failure));
        }
    }

    private void pickFromGallery() {
        // Disabled so a second tap cannot launch another picker; enableCaptureControls turns it
        // back on when the activity resumes.
        galleryButton.setEnabled(false);
        launchGalleryPicker();
    }

    /**
     * Opens this app's details page in system settings, where the location permission can be
     * granted by hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package",
                this.getPackageName(), null);
        intent.setData(uri);
        this.startActivity(intent);
    }

    private void openLocationPermissionActivity() {
        Intent cameraIntent = new Intent(getApplicationContext(), LocationPermissionActivity.class);
        startActivity(cameraIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * Returns to an unselected state: zero coordinates, empty response, and the button showing a
     * fixed placeholder label. Needs locationButton, which setupLocationButtons assigns before any
     * caller can reach this.
     */
    private void resetLocation() {
        coordinates = new Coordinates(0.0, 0.0);
        locationResponse = new LocationResponseApi("", "", "");
        locationButton.setText("\uD83D\uDCCD");
        locationSelected = false;
    }

    private void showLocationServicesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_not_enabled);
        builder.setMessage(R.string.please_enable_location);
        builder.setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
        // Cancelling only closes the dialog; location is asked again on the next tap or resume.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        builder.show();
    }

    private void showNearbyCities() {
        // The sheet starts from the current coordinates and response; the user's choice comes back
        // through onCitySelected.
        NearbyCitiesBottomSheet locationBottomSheet = new NearbyCitiesBottomSheet(coordinates, locationResponse, this);
        locationBottomSheet.show(getSupportFragmentManager(), "locationNearbyCitiesModalBottomSheet");
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_permission_disabled);
        builder.setMessage(R.string.please_enable_location_permission);
        // Going to settings leaves automatic location on, so onResume asks again on return.
        builder.setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
            openAppSettings();
        });
        // Both the cancel button and dismissing the dialog turn automatic location off, so
        // onResume stops asking.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            locationSettings.setAutomaticLocationEnabled(false);
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                locationSettings.setAutomaticLocationEnabled(false);
            }
        });
        builder.show();
    }

    private void showLocationSettings() {
        String tag = "locationSettingModalBottomSheet";
        LocationSettingsBottomSheet bottomSheet = new LocationSettingsBottomSheet(locationResponse, this);
        bottomSheet.show(getSupportFragmentManager(), tag);
    }

    /**
     * A new CameraActivity, with this one's challenge extras, is started before this one finishes,
     * so the user lands on a fresh camera screen with the toast over it.
     */
    private void finishWithError(String message) {
        Intent appIntent = new Intent(getApplicationContext(), CameraActivity.class);
        // Copies all extras so the restarted screen keeps the challenge id, hashtag and
        // description.
        appIntent.putExtras(getIntent());
        startActivity(appIntent);
        finish();
        overridePendingTransition(0, 0);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * "jpg" and "jpeg" crop to JPEG and any other extension to PNG. Profile pictures get a single
     * 1:1 ratio with a circular dimmed layer; other posts get five ratios, and the index 0
     * argument makes the first one, 1:1, the initial choice.
     */
    private UCrop configureCrop(UCrop crop, String extension) {
        UCrop.Options options = new UCrop.Options();
        if (extension.equals("jpg") || extension.equals("jpeg")) {
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        } else {
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        }
        if (challengeHashtag.equals(PublicationType.PICTURE_PROFILE.getValue())) {
            options.setAspectRatioOptions(0, new AspectRatio("1:1", 1, 1));
            options.setCircleDimmedLayer(true);
        } else {
            options.setAspectRatioOptions(0,
                    new AspectRatio("1:1", 1, 1),
                    new AspectRatio("3:4", 3, 4),
                    new AspectRatio("ORIGINAL", 0, 0),
                    new AspectRatio("3:2", 3, 2),
                    new AspectRatio("9:16", 9, 16));
        }
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        options.setActiveControlsWidgetColor(ContextCompat.getColor(this, R.color.colorAccent));
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.white));
        return crop.withOptions(options);
    }

    /**
     * Acts only on Android 6 and later while the permission is missing. With a rationale due, it
     * clears the location and explains through a dialog. Otherwise it opens the permission screen
     * the first time, or again after a button tap. For example, two resumes in a row without a tap
     * open it only once.
     */
    private void handleLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                resetLocation();
                showPermissionDialog();
            } else {
                if (!permissionRequested || retryLocation) {
                    permissionRequested = true;
                    retryLocation = false;
                    openLocationPermissionActivity();
                }
            }
        }
    }

    /**
     * Asks for one permission at a time, and each grant calls back into this method for the next
     * step. On a fresh Android 10 install: camera request, grant, storage request, grant, then the
     * camera layout. From Android 11 the storage step is skipped, and before Android 6 the layout
     * is built at once.
     */
    public void setupCameraWithPermissions() {
        setupPermissionLayout();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            } else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST);
            } else {
                setupCameraLayout();
            }
        } else {
            setupCameraLayout();
        }
    }

    /**
     * Re-enables the controls that capturePhoto and pickFromGallery disable; before the camera
     * layout exists the buttons are null, so it does nothing then.
     */
    public void enableCaptureControls() {
        if (cameraFragment != null) {
            captureButton.setEnabled(true);
            galleryButton.setEnabled(true);
        }
    }

    /**
     * A random UUID without dashes, which leaves 32 hex characters.
     */
    public String generateRandomId() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public void capturePhoto() {
        // Stays disabled until onResume re-enables it, which happens after the crop screen
        // returns.
        captureButton.setEnabled(false);
        cameraFragment.takePhoto(flashOn);
    }

    /**
     * The preview is paused and stopped before the camera id changes, then resumed and restarted.
     * Any id other than back switches to back. The choice is written with commit, which writes it
     * before returning.
     */
    public void switchCamera() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("camera", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        cameraFragment.onPause();
        cameraFragment.stopPreview();
        if (cameraFragment.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            editor.putInt("idCamera", Camera.CameraInfo.CAMERA_FACING_FRONT);
            editor.commit();
            lastCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            cameraFragment.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            editor.putInt("idCamera", Camera.CameraInfo.CAMERA_FACING_BACK);
            editor.commit();
            lastCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            cameraFragment.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        cameraFragment.onResume();
        cameraFragment.startPreview();
    }

    @Override
    public void onAutomaticLocationChanged(boolean enabled) {
        // Either way, the current selection is cleared.
        resetLocation();
    }

    /**
     * Three cases: flash off on the front camera only shows a toast; flash off on the back camera
     * turns it on; flash already on turns it off on any camera. So flash left on before switching
     * to the front camera can still be turned off.
     */
    public void toggleFlash() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("camera", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (!flashOn && cameraFragment.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT)
            Toast.makeText(this, R.string.no_flash, Toast.LENGTH_LONG).show();
        else if (!flashOn && cameraFragment.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            editor.putBoolean("isFlahsOn", true);
            editor.commit();
            flashButton.setImageResource(R.drawable.ic_flash_on);
            flashOn = true;
        } else {
            editor.putBoolean("isFlahsOn", false);
            editor.commit();
            flashButton.setImageResource(R.drawable.ic_flash_off);
            flashOn = false;
        }
    }

    @Override
    public void onCameraError() {
        Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onCitySelected(LocationResponseApi response, Coordinates coordinates) {
        // Replaces the coordinates object with the one from the sheet instead of writing into it.
        this.coordinates = coordinates;
        locationResponse = response;
        locationSelected = true;
        locationButton.setText(LocationHelper.formatCityLabel(getApplicationContext(), response));
    }

    @Override
    public void onFailure() {
        // Clears the selection so the next tap on the location button starts a new request.
        locationSelected = false;
        Toast.makeText(this, R.string.location_request_failed, Toast.LENGTH_LONG).show();
        showLocationProgress(false);
    }

    @Override
    public void onSuccess(LocationResponseApi response, int requestId) {
        // The coordinates were already filled in requestLocation before the lookup, so only the
        // response and label change here.
        locationResponse = response;
        locationSelected = true;
        locationButton.setText(LocationHelper.formatCityLabel(getApplicationContext(), response));
        showLocationProgress(false);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onPictureCaptured(Bitmap bitmap) {
        if (isExternalStorageMounted()) {
            File sdcard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), this.getString(R.string.image_directory_name));
            // Fails only when the folder is missing and cannot be created.
            if (!sdcard.exists() && !sdcard.mkdirs()) {
                finishWithError(getString(R.string.image_store_failure));
            } else {
                long freeSpace = sdcard.getFreeSpace();
                if (freeSpace > 5) {
                    // The file is named PriraRio_<millis>_<32-char id>.jpg. The crop target
                    // is the same name with _cropped, so the two files stay paired.
                    String currentPublicationId = UUID.randomUUID().toString().replaceAll("-", "");
                    String publicationDateTime = String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
                    File file = new File(sdcard.getPath() + File.separator + "PriraRio_" + publicationDateTime + "_" + currentPublicationId + ".jpg");
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        // Quality 90 is passed to the compressor; the crop screen reads this file
                        // next.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    } catch (IOException e) {
                        finishWithError(getString(R.string.image_store_failure));
                        return;
                    }
                    File croppedFile = new File(sdcard.getPath() + File.separator + "PriraRio_" + publicationDateTime + "_" + currentPublicationId + "_cropped.jpg");
                    // Adds the uncropped photo to the media store so it shows up in the gallery.
                    MediaScannerConnection.scanFile(this, new String[]{file.toString()}, new String[]{"image/jpeg"}, null);

                    // The crop result comes back to onActivityResult under UCrop.REQUEST_CROP.
                    UCrop crop = UCrop.of(Uri.fromFile(file), Uri.fromFile(croppedFile));
                    configureCrop(crop, "jpg").start(this);
                } else {
                    finishWithError(getString(R.string.image_store_failure_space));
                }
            }
        } else {
            finishWithError(getString(R.string.image_store_failure));
        }
    }

    /**
     * Three outcomes are handled: a gallery pick goes on to cropping, a finished crop goes to the
     * preview screen, and a crop error shows its message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent mediaPreviewIntent = new Intent(this, DisplayPhotoActivity.class);
        if (requestCode == pickImageRequestCode && resultCode == RESULT_OK && data != null) {

            Uri imageUri = data.getData();
            String[] projection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.ORIENTATION
            };
            Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
            // A provider may answer with no cursor, no row or without one of these columns: that
            // value then reads as null. A picture of unknown path has no known extension, and one of
            // unknown size is not refused for its size.
            boolean hasRow = cursor != null && cursor.moveToFirst();

            int imageNameIndex = hasRow ? cursor.getColumnIndex(projection[0]) : -1;
            String fotoPath = imageNameIndex < 0 ? null : cursor.getString(imageNameIndex);

            int imageSizeIndex = hasRow ? cursor.getColumnIndex(projection[1]) : -1;
            String fotoSize = imageSizeIndex < 0 ? null : cursor.getString(imageSizeIndex);

            if (cursor != null) {
                cursor.close();
            }

            // The extension is what follows the last dot, lowercased: "/x/IMG_1.JPG" gives "jpg".
            // A path with no dot gives -1, so the whole lowercased path becomes the "extension"
            // and fails the check.
            int i = fotoPath == null ? -1 : fotoPath.lastIndexOf(".");
            String extension = fotoPath == null ? "" : (fotoPath.substring(i + 1)).toLowerCase();
            if (!extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("png")) {
                Toast.makeText(this, R.string.invalid_extension_for_picture, Toast.LENGTH_LONG).show();
            } else if (fotoSize == null || Integer.parseInt(fotoSize) <= 20000000) {
                String ext = "." + extension;
                String photoId = TimeUtils.getCurrentTimestamp() + "_" + generateRandomId();
                File sdcard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), this.getString(R.string.image_directory_name));
                sdcard.mkdirs();

                // The cropped copy keeps the picked picture's extension, which configureCrop also
                // uses to choose the format.
                File croppedFile = new File(sdcard.getPath() + File.separator + "PriraRio_" + photoId + "_cropped" + ext);
                MediaScannerConnection.scanFile(this, new String[]{croppedFile.toString()}, new String[]{"image/jpeg"}, null);
                UCrop crop = UCrop.of(imageUri, Uri.fromFile(croppedFile));

                configureCrop(crop, extension).start(this);
            } else {
                Toast.makeText(this, R.string.picture_too_large, Toast.LENGTH_LONG).show();
            }

        } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {

            // The extension passed on includes its dot, for example ".jpg", and the id is new
            // rather than taken from the file name.
            Uri objectUri = UCrop.getOutput(data);
            String imagePath = objectUri.getPath();
            String imageExt = imagePath.substring(imagePath.lastIndexOf("."));
            String avatarId = TimeUtils.getCurrentTimestamp() + "_" + generateRandomId();
            mediaPreviewIntent.setData(objectUri);
            mediaPreviewIntent.putExtra("challenge_cid", challengeCid);
            mediaPreviewIntent.putExtra("challenge_hashtag", challengeHashtag);
            mediaPreviewIntent.putExtra("challenge_description", challengeDescription);
            mediaPreviewIntent.putExtra("challenge_movie_picture_id", avatarId);
            mediaPreviewIntent.putExtra("challenge_movie_picture_extension", imageExt);
            // These fixed values tell the preview screen that the picture is upright, should be
            // renamed, and did not come from the gallery.
            mediaPreviewIntent.putExtra("challenge_movie_picture_orientation", "0");
            mediaPreviewIntent.putExtra("challenge_movie_picture_id_rename", "1");
            mediaPreviewIntent.putExtra("challenge_movie_picture_size", "1");
            mediaPreviewIntent.putExtra("challenge_movie_picture_from_gallery", "0");
            mediaPreviewIntent.putExtra("url_challenge_movie_picture_id", imagePath);
            // Null only for profile pictures; otherwise the extras are always sent, as 0.0 when no
            // location was found or chosen.
            if (coordinates != null) {
                mediaPreviewIntent.putExtra("latitude", coordinates.latitude);
                mediaPreviewIntent.putExtra("longitude", coordinates.longitude);
            }
            startActivity(mediaPreviewIntent);
            // Finishing here means going back from the preview does not return to this camera
            // screen.
            finish();
            overridePendingTransition(0, 0);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Shows UCrop's own error message from the result intent.
            Toast.makeText(this, UCrop.getError(data).getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before setupCameraWithPermissions so the location dialogs and onResume can read
        // the flag.
        locationSettings = new UserSession(getApplicationContext());

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor("#11AA65"));

        Intent currentActivityIntent = getIntent();
        // Read before setupCameraWithPermissions because setupCameraLayout and configureCrop use
        // the hashtag.
        challengeCid = currentActivityIntent.getStringExtra("challenge_cid");
        challengeHashtag = currentActivityIntent.getStringExtra("challenge_hashtag");
        challengeDescription = currentActivityIntent.getStringExtra("challenge_description");

        setupCameraWithPermissions();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also done in onPause; here it covers a destroy that follows a recreation.
        cancelLocationRequests();
    }

    // Volume keys act as the shutter: swallow them here, take the photo on release
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A long press on back opens the gallery picker instead of leaving the screen.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            pickFromGallery();
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // The photo is taken on release, so holding the key takes one picture. As with the
            // capture button, only once the camera layout is up and while capture is enabled.
            if (cameraFragment != null && captureButton.isEnabled()) {
                capturePhoto();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending lookups are dropped while the screen is hidden; onResume asks again when
        // automatic location is on.
        cancelLocationRequests();
    }

    /**
     * A grant goes back into setupCameraWithPermissions for the next step. A denial, including an
     * empty result from an interrupted request, leaves the permission layout up with a toast,
     * where the allow button can try again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupCameraWithPermissions();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            }
            case CAMERA_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupCameraWithPermissions();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Turns the capture and gallery buttons back on after a capture or pick left them
        // disabled.
        enableCaptureControls();


        if (!hasCamera(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.device_no_camera, Toast.LENGTH_LONG).show();
            finish();
        }

        // Runs on every resume, so the toast repeats on devices without a front camera.
        if (camera == null && findFrontCameraId() < 0) {
            Toast.makeText(this, R.string.no_front_camera, Toast.LENGTH_LONG).show();
            // The button exists only once the camera layout is up.
            if (switchCameraButton != null) {
                switchCameraButton.setEnabled(false);
            }
        }

        // Skipped for profile pictures and before the location buttons exist, since
        // locationSetupDone is false then.
        if (locationSetupDone && locationSettings.isAutomaticLocationEnabled()) {
            requestLocation();
        }

    }

    /**
     * Multi-finger moves go to pinchZoom, and a single-finger release triggers autofocus at that
     * point. Every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (event.getPointerCount() > 1) {
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                pinchDistance = getFingerSpacing(event);
            } else if (action == MotionEvent.ACTION_MOVE && cameraFragment != null) {
                cameraFragment.pinchZoom(event);
            }
        } else if (action == MotionEvent.ACTION_UP && cameraFragment != null)
            cameraFragment.triggerAutoFocus(event);

        return true;
    }

    /**
     * Cancels every request tagged LocationApi.locationTag in the app-wide queue, not only those
     * this screen started.
     */
    public void cancelLocationRequests() {
        RequestManager.getInstance(getApplicationContext())
                .getRequestQueue()
                .cancelAll(LocationApi.locationTag);
    }
}
