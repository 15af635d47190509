/*
 * Wraps a Kotlin Function2 as a raw Comparator so Java sorts can use it. compare hands both
 * arguments to the function and converts the number it returns to an int. Each default-method
 * override calls the Comparator default unchanged, so reversed and the thenComparing variants
 * build on this compare.
 */
package com.soldara.ifapmobile.activities;

import kotlin.jvm.functions.Function2;


import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import java.util.Comparator;

/**
 * Orders two objects with the stored function; all ordering rules
 * live there.
 */
public final class SectionDateComparator implements Comparator {
    public final Function2 function;

    public SectionDateComparator(Function2 function) {
        this.function = function;
    }

    @Override
    public Comparator reversed() {
        return Comparator.super.reversed();
    }

    @Override
    public Comparator thenComparing(Function keyExtractor) {
        return Comparator.super.thenComparing(keyExtractor);
    }

    @Override
    public Comparator thenComparing(Function keyExtractor, Comparator comparator) {
        return Comparator.super.thenComparing(keyExtractor, comparator);
    }

    @Override
    public Comparator thenComparing(Comparator comparator) {
        return Comparator.super.thenComparing(comparator);
    }

    @Override
    public Comparator thenComparingDouble(ToDoubleFunction toDoubleFunction) {
        return Comparator.super.thenComparingDouble(toDoubleFunction);
    }

    @Override
    public Comparator thenComparingInt(ToIntFunction toIntFunction) {
        return Comparator.super.thenComparingInt(toIntFunction);
    }

    @Override
    public Comparator thenComparingLong(ToLongFunction toLongFunction) {
        return Comparator.super.thenComparingLong(toLongFunction);
    }

    @Override
    public final int compare(Object first, Object second) {
        // A non-Number result raises ClassCastException, and wider numbers are truncated by
        // intValue. A returned -0.5 becomes 0, so the two objects count as equal.
        return ((Number) this.function.invoke(first, second)).intValue();
    }
}
