package com.soldara.ifapmobile.util;

import android.util.Size;

import org.jetbrains.annotations.NotNull;

import java.util.Comparator;

/**
 * Compare the Area of two Size objects
 */
public final class SizeAreaComparator implements Comparator<Size> {
    /**
     * @param lhs the first Size
     * @param rhs the second Size
     * @return the sign of the difference between the areas of lhs and rhs
     */
    @Override
    public int compare(@NotNull Size lhs, @NotNull Size rhs) {
        long lhsArea = (long) lhs.getWidth() * lhs.getHeight();
        long rhsArea = (long) rhs.getWidth() * rhs.getHeight();
        return Long.signum(lhsArea - rhsArea);
    }
}
