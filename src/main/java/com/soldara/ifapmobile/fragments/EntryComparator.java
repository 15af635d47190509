/*
 * Provides one shared comparator for sorting image records, with every ordering decision delegated
 * to GalleryTabFragment.compareRecords, so changing the sort order means changing that method.
 */
package com.soldara.ifapmobile.fragments;

import com.soldara.ifapmobile.database.ImageRecord;


import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import java.util.Comparator;

/**
 * Stateless singleton that orders ImageRecord elements through GalleryTabFragment.compareRecords. Any
 * other element type throws ClassCastException.
 */
public final class EntryComparator implements Comparator {
    public static final com.soldara.ifapmobile.fragments.EntryComparator INSTANCE = new EntryComparator();

    @Override
    public final int compare(Object first, Object second) {
        // Both casts run before the delegate is called; a null element passes the cast and reaches
        // compareRecords as null.
        return GalleryTabFragment.compareRecords((ImageRecord) first, (ImageRecord) second);
    }

    /**
     * These override the Comparator defaults. Each one only delegates to the default
     * implementation with this comparator.
     */
    @Override
    public Comparator reversed() {
        // The result calls compare with its arguments swapped, so an ascending sort here becomes
        // descending.
        return Comparator.super.reversed();
    }

    /**
     * Every chained comparator below consults its key or comparator only when compareRecords
     * returns 0 for a pair.
     */
    @Override
    public Comparator thenComparing(Function function) {
        return Comparator.super.thenComparing(function);
    }

    @Override
    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator.super.thenComparing(function, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator.super.thenComparing(comparator);
    }

    @Override
    public Comparator thenComparingDouble(ToDoubleFunction function) {
        return Comparator.super.thenComparingDouble(function);
    }

    @Override
    public Comparator thenComparingInt(ToIntFunction function) {
        return Comparator.super.thenComparingInt(function);
    }

    @Override
    public Comparator thenComparingLong(ToLongFunction function) {
        return Comparator.super.thenComparingLong(function);
    }

    /**
     * Private, so INSTANCE stays the only instance.
     */
    private EntryComparator() {
        super();
    }
}
