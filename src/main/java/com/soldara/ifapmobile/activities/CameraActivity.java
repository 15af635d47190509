package com.soldara.ifapmobile.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.fragments.BiometricFragment;
import com.soldara.ifapmobile.fragments.CameraFragment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Camera activity used to show the camera view
 */
public final class CameraActivity extends AbstractActivity {

    public Map<Integer, View> viewCache = new LinkedHashMap();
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

    /**
     * The camera fragment asks for its permissions through this activity, so the answer is handed
     * on to it: granted only when every permission was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.camera_activity_layout);
        if (fragment instanceof BiometricFragment) {
            ((BiometricFragment) fragment).onActionResult(requestCode, granted);
        }
    }


}
