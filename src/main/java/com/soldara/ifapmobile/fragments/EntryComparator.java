package com.soldara.ifapmobile.fragments;

import com.soldara.ifapmobile.database.ImageRecord;

import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

/**
 * Stateless singleton that orders ImageRecord elements through GlideTransforms.compareRecords. Any
 * other element type throws ClassCastException.
 */
public final class EntryComparator implements Comparator, j$.util.Comparator {
    public static final com.soldara.ifapmobile.fragments.EntryComparator INSTANCE = new EntryComparator();

    @Override
    public final int compare(Object first, Object second) {
        return GlideTransforms.compareRecords((ImageRecord) first, (ImageRecord) second);
    }

    /**
     * The j$ Comparator interface requires these defaults. Each one only delegates to
     * Comparator$_CC with this comparator.
     */
    @Override
    public Comparator reversed() {
        return Comparator$_CC.$default$reversed(this);
    }

    @Override
    public Comparator thenComparing(Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    @Override
    public Comparator thenComparing(Function function, Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    @Override
    public Comparator thenComparingDouble(ToDoubleFunction function) {
        return Comparator$_CC.$default$thenComparingDouble(this, function);
    }

    @Override
    public Comparator thenComparingInt(ToIntFunction function) {
        return Comparator$_CC.$default$thenComparingInt(this, function);
    }

    @Override
    public Comparator thenComparingLong(ToLongFunction function) {
        return Comparator$_CC.$default$thenComparingLong(this, function);
    }

    private EntryComparator() {
        super();
    }
}
