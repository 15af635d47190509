package com.soldara.ifapmobile.activities;

import androidx.fragment.app.Fragment;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.fragments.BiometricFragment;
import com.soldara.ifapmobile.fragments.DashboardFragment;
import com.soldara.ifapmobile.fragments.ExplorationsFragment;
import com.soldara.ifapmobile.fragments.GeometryMapFragment;
import com.soldara.ifapmobile.fragments.GalleryTabFragment;
import com.soldara.ifapmobile.fragments.MenuFragment;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class MainTabConfig {
    /**
     * Index-aligned with tabFragments: entry i titles fragment i, so both must keep the same order
     * and length.
     */
    private static final Integer[] tabTitles = new Integer[]{
            R.string.tab_dashboard_text,
            R.string.tab_galeria_text,
            R.string.tab_mapa_text,
            R.string.tab_exploracoes_text,
            R.string.tab_menu_text
    };

    /**
     * Built anew on each call: a fragment instance belongs to one tab screen.
     */
    private static List<Fragment> tabFragments() {
        return CollectionsKt.listOf(new BiometricFragment[]{
            new DashboardFragment(),
            new GalleryTabFragment(),
            new GeometryMapFragment(),
            new ExplorationsFragment(),
            new MenuFragment()
        });
    }

    /**
     * Get all tab titles
     *
     * @return tabTitles It returns the tab title string resource ids
     */
    public static final Integer[] getTabTitles() {
        // Returns the shared array itself, not a copy, so a caller's write changes it for
        // everyone.
        return tabTitles;
    }

    /**
     * Get all fragments
     *
     * @return tabFragments It returns fragments
     */
    public static final List<Fragment> getTabFragments() {
        return tabFragments();
    }
}
