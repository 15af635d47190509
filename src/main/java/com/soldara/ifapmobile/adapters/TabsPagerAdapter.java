package com.soldara.ifapmobile.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.q;

import h.z.d.i_2;

import java.util.List;

/**
 * Pairs each title string resource with the fragment at the same position.
 */
public final class TabsPagerAdapter extends q {
    private Context context;
    private List<? extends Fragment> tabFragments;
    private Integer[] titleTabs;

    public TabsPagerAdapter(Context context, FragmentManager fm, Integer[] title_tabs, List<? extends Fragment> tabFragments) {
        super(fm);
        i_2.f(context, "context");
        i_2.f(fm, "fm");
        i_2.f(title_tabs, "title_tabs");
        i_2.f(tabFragments, "tabFragments");
        this.context = context;
        this.titleTabs = title_tabs;
        this.tabFragments = tabFragments;
    }

    /**
     * The page count comes from titleTabs, so tabFragments needs at least that many entries, or q
     * throws for the extra positions.
     */
    @Override
    public int c() {
        return this.titleTabs.length;
    }

    @Override
    public CharSequence e(int position) {
        // Each entry is a string resource id, resolved on every call.
        String string = this.context.getString(this.titleTabs[position].intValue());
        i_2.e(string, "context.getString(title_tabs[position])");
        return string;
    }

    @Override
    public Fragment q(int position) {
        return this.tabFragments.get(position);
    }
}
