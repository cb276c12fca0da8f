/*
 * Asks for coarse location access and records a grant in the user session. onCreate requests it at
 * once, and the request button asks again. requestLocationPermission only asks on API 23 and up
 * and only while access is not yet granted; otherwise no result arrives and the screen stays open.
 * The result callback for request code 1 saves a grant and closes the screen either way, and the
 * allow button simply closes it.
 */
package com.prirario.views.camera;

import app.challenge.UserSession;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.prirario.R;

public class LocationPermissionActivity extends AppCompatActivity {

    private MaterialButton requestButton;
    private MaterialButton allowButton;

    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_location_permission);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));

        allowButton = findViewById(R.id.allow_btn);
        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        requestButton = findViewById(R.id.request_btn);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                requestLocationPermission();
            }
        });

        // The request is made on entry, without waiting for a button press.
        requestLocationPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {

                // An empty grantResults, as when the request is cancelled, counts as not granted
                // but still closes the screen.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    new UserSession(getApplicationContext()).setAutomaticLocationEnabled(true);
                }
                finish();
            }
        }
    }
}
