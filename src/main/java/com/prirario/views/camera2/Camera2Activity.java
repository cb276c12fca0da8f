package com.prirario.views.camera2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirario.R;

/**
 * The Camera2 screen that DisplayPhotoActivity goes back to when the extra "cameraApi" is "2"
 * (nothing sets it; CameraActivity is the camera in use): in its plainest form, a screen that
 * holds an AutoFitTextureView.
 */
public class Camera2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
    }
}
