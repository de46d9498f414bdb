/*
 * Sorts Location objects by Y alone; compare casts each Object argument to Location and delegates
 * to compareValues.
 */
package com.dranotec.core;

import java.util.Comparator;

/** Orders locations by ascending Y value. */
final class FloatKeyComparator implements Comparator {
    private static int compareValues(final Location a, final Location b) {
        final float av = a.getY();
        final float bv = b.getY();

        // A NaN Y fails both tests, so it compares equal to any other value.
        return (av < bv ? -1 : (av > bv ? 1 : 0));
    }

    @Override
    public final int compare(final Object o1, final Object o2) {
        return compareValues((Location) o1, (Location) o2);
    }
}
