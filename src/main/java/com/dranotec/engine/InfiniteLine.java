/*
 * Stretches a Line far beyond its end point so it acts as a ray from the start, and refreshes
 * slope and intercept whenever bounds are recomputed.
 */
package com.dranotec.engine;

import com.dranotec.core.Location;
import com.dranotec.core.Vector32;

public final class InfiniteLine extends Line {
	public InfiniteLine(Location start, Location end) {
		super(start, end);
		
		final float INFINITY_MAGNITUDE = 99999;
		// (dy, dx) is the start-to-end direction, because computeBounds puts the x difference in
		// dy and the y difference in dx; a (3, 4) difference moves the end by (59999.4, 79999.2).
		Vector32 to = new Vector32(dy, dx);
		to.normalize();
		to.scale(INFINITY_MAGNITUDE);
		end.translate(to.getX(), to.getY(), 0);
		absoluteThickness = true;
	}
	
	public InfiniteLine(float startX, float startY, float endX, float endY) {
		super(startX, startY, endX, endY);
		
		final float INFINITY_MAGNITUDE = 99999;
		// Unlike the other constructor, this one does not normalize the difference, so the offset
		// grows with the segment's length.
		end.translate(dy * INFINITY_MAGNITUDE, dx * INFINITY_MAGNITUDE, 0);
		absoluteThickness = true;
	}
	
	@Override
	public final void computeBounds() {
		super.computeBounds();
		
		dx = end.getY() - start.getY();
		dy = end.getX() - start.getX();
		slope = (end.getY() - start.getY()) / (end.getX() - start.getX());
		intercept = start.getY() - (slope * start.getX());
	}
}
