/*
 * Sorts Location objects by X, breaking ties by Y; compare casts each Object to Location and
 * delegates.
 */
package com.dranotec.core;

import java.util.Comparator;

/** Orders locations by ascending X value, then by ascending Y value. */
final class KeyThenDistanceComparator implements Comparator {
    private static int compareKeyThenDistance(final Location a, final Location b) {
        final float av = a.getX();
        final float bv = b.getX();

        // For X 4 vs 4 and Y 1 vs 3, the difference is -2, so the result is -1.
        final float result = (av == bv) ? a.getY() - b.getY() : av - bv;

        // Mapping to -1, 0 or 1 keeps a difference such as 0.5 from becoming 0, which a cast to
        // int would do.
        return (result < 0 ? -1 : (result > 0 ? 1 : 0));
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        return compareKeyThenDistance((Location) o1, (Location) o2);
    }
}
