package com.dranotec.core;

public final class Line extends Edge{

	public Line(float start_x, float start_y, float end_x, float end_y){
		super(start_x, start_y, end_x, end_y);
		// Stretch the end point far out so the segment acts as a ray.
		end.translate(999 * deltaX, 999 * deltaY, 0);
		scaleAffected = true;
		// Recompute so the slope and intercept use the stretched end point.
		recalculate();
	}
	
	@Override
	public final void recalculate(){
		super.recalculate();
		deltaY = (end.getY() - start.getY());
		deltaX = (end.getX() - start.getX());
		// Float division: equal x values give an infinite or NaN slope, not an exception.
		slope = ((end.getY() - start.getY()) / (end.getX() - start.getX()));
		intercept = (start.getY() - slope * start.getX());
	}
}
