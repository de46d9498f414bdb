/*
 * Sorts float arrays lexicographically by index 0, then index 1; compare casts each Object to
 * float[] and takes the sign of a difference.
 */
package com.dranotec.core;

import java.util.Comparator;

/** Orders float arrays by their first element, then by their second. */
final class FloatPairComparator implements Comparator {
    private static int compareFirstThenSecond(final float[] a, final float[] b) {
        final float av = a[0];
        final float bv = b[0];

        // Index 1 is read only when index 0 ties; e.g. {2,5} vs {2,3} gives 2, so 1.
        final float result = (av == bv) ? a[1] - b[1] : av - bv;

        return (result < 0 ? -1 : (result > 0 ? 1 : 0));
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        return compareFirstThenSecond((float[]) o1, (float[]) o2);
    }
}
