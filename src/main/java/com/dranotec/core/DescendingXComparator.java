/*
 * Orders Location objects by decreasing x, mirroring AscendingXComparator. Equal x compares as 0,
 * and arguments that are not Location instances fail the cast.
 */
package com.dranotec.core;

import java.util.Comparator;

final class DescendingXComparator implements Comparator {
	private static int compareX(Location a, Location b) {
		float ax = a.getX();
		float bx = b.getX();
		if (ax < bx) { return 1; }
		else if (ax > bx) { return -1; }
		return 0;
	}

	@Override
	public final int compare(Object o1, Object o2) {
		Location a = (Location) o1;
		Location b = (Location) o2;
		return compareX(a, b);
	}
}
