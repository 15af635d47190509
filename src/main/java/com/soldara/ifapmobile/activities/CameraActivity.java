package com.soldara.ifapmobile.activities;

import android.os.Bundle;
import android.view.View;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.fragments.CameraFragment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Camera activity used to show the camera view
 */
public final class CameraActivity extends AbstractActivity {

    public Map<Integer, View> viewCache2 = new LinkedHashMap();
    /**
     * True only when the launching intent has a numberIdPhoto extra; the extra's value itself is
     * not read.
     */
    private boolean hasPhotoNumber;

    /**
     * On create callback
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first, so camera_activity_layout exists before it is used below.
        setContentView(R.layout.activity_camera);

        // Check if a photo number was received
        hasPhotoNumber = getIntent().hasExtra("numberIdPhoto");

        // A new CameraFragment is created every time onCreate runs, including after recreation.
        getSupportFragmentManager().beginTransaction().add(R.id.camera_activity_layout, new CameraFragment()).commit();
    }


}
