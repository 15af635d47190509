package com.soldara.ifapmobile.fragments;

import android.view.View;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import com.soldara.ifapmobile.adapters.CalendarCellAdapter;

import h.z.d.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CalendarFragment extends CaldroidFragment {
    private CalendarCellAdapter eventsCalendar;
    public Map<Integer, View> viewCache;

    public CalendarFragment() {
        super();
        viewCache = new LinkedHashMap<>();
    }

    @Override
    public CaldroidGridAdapter i2(int month, int year) {
        // The adapter is kept for setEventColors. Each call replaces the previous one.
        return this.eventsCalendar = new CalendarCellAdapter(p1().getApplicationContext(), month, year, a2(), V0);
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void y0() {
        super.y0();
        // Cached views belong to the old view tree, so they are dropped after super.y0.
        clearViewCache();
    }

    public final void setEventColors(Map<String, String> mapEventsColors) {
        Intrinsics.f(mapEventsColors, "mapEventsColors");
        CalendarCellAdapter adapter = this.eventsCalendar;
        // eventsCalendar stays null until i2 has run, so call this only afterwards.
        Intrinsics.c(adapter);
        adapter.setEventsColors(mapEventsColors);
    }
}
