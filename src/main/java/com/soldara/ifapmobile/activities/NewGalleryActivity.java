package com.soldara.ifapmobile.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.fragments.GalleryTabFragment;
import com.soldara.ifapmobile.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hosts a GalleryTabFragment fragment; onCreate builds it when the activity is first created.
 */
public final class NewGalleryActivity extends AbstractActivity {

    public Map<Integer, View> viewCache = new LinkedHashMap();

    /**
     * This overrides the go back action from software back or under flow menu back button.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed runs whether or not entries is zero; only the popBackStack call depends on the
        // count.
        int entries = getSupportFragmentManager().getBackStackEntryCount();
        if (entries != 0) {
            getSupportFragmentManager().popBackStack();
        }
        super.onBackPressed();
    }


    /**
     * On create callback
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_gallery);

        AppUtils.Helper helper = AppUtils.Helper;
        LayoutInflater layoutInflater = getLayoutInflater();
        Intrinsics.checkNotNullExpressionValue(layoutInflater, "layoutInflater");
        helper.showLowMemoryDialog(this, layoutInflater);

        // This activity always opens the gallery fragment with offlineMode set to true. A recreated
        // activity gets the fragment back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("offlineMode", true);
        Fragment galleryFragment = new GalleryTabFragment();
        galleryFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.new_gallery_activity_layout, galleryFragment)
                .addToBackStack("NewGalleryWithoutLogin")
                .commit();

    }
}
