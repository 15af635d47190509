package com.soldara.ifapmobile.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import com.soldara.ifapmobile.adapters.CalendarCellAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;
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
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // The adapter is kept for setEventColors. Each call replaces the previous one.
        return this.eventsCalendar = new CalendarCellAdapter(requireActivity().getApplicationContext(), month, year, getCaldroidData(), extraData);
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the old view tree, so they are dropped after super.onDestroyView.
        clearViewCache();
    }

    @Override
    public void onDetach() {
        // Caldroid's onDetach sets the child FragmentManager to null (a fix for the old support library);
        // androidx uses that manager right after onDetach, so the same one is put back.
        FragmentManager children = getChildFragmentManager();
        super.onDetach();
        try {
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, children);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public final void setEventColors(Map<String, String> mapEventsColors) {
        Intrinsics.checkNotNullParameter(mapEventsColors, "mapEventsColors");
        CalendarCellAdapter adapter = this.eventsCalendar;
        // eventsCalendar stays null until getNewDatesGridAdapter has run, so call this only afterwards.
        Intrinsics.checkNotNull(adapter);
        adapter.setEventColors(mapEventsColors);
    }
}
