/*
 * Backs a tabbed pager with a fixed list of fragments and a parallel array of string resource ids
 * for the tab titles, pairing them by position. The title array sets the page count, and getItem
 * returns the fragment already in the list rather than building a new one.
 */
package com.soldara.ifapmobile.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class TabsPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private List<? extends Fragment> tabFragments;
    /**
     * String resource ids, resolved through the context each time a title is requested.
     */
    private Integer[] titleTabs;

    public TabsPagerAdapter(Context context, FragmentManager fm, Integer[] title_tabs, List<? extends Fragment> tabFragments) {
        super(fm);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fm, "fm");
        Intrinsics.checkNotNullParameter(title_tabs, "title_tabs");
        Intrinsics.checkNotNullParameter(tabFragments, "tabFragments");
        this.context = context;
        this.titleTabs = title_tabs;
        this.tabFragments = tabFragments;
    }

    /**
     * The page count comes from titleTabs, so tabFragments needs at least that many entries, or getItem
     * throws for the extra positions.
     */
    @Override
    public int getCount() {
        return this.titleTabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String string = this.context.getString(this.titleTabs[position].intValue());
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(title_tabs[position])");
        return string;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the caller's fragment instance. FragmentPagerAdapter only asks for it when its
        // fragment manager holds no fragment for that position.
        return this.tabFragments.get(position);
    }
}
