package com.dranotec.engine;

public final class LocationPair {
	
	//Start and end locations.
	public Location start, end;
	
	//Movement speed.
	public float speed;
	
	//Whether to loop, flip, or be closed.
	public boolean looping, flipped, closed;
	
	//Constructor.
	public LocationPair(Location start, Location end, float speed, boolean looping, boolean flipped, boolean closed) {
		this.start = start;
		this.end = end;
		this.speed = speed;
		this.looping = looping;
		this.flipped = flipped;
		this.closed = closed;
	}
	
	//Copy into another pair.
	public final LocationPair copyTo(LocationPair dest) {
		dest.start.moveTo(start.getX(), start.getY());
		dest.end.moveTo(end.getX(), end.getY());
		dest.speed = speed;
		dest.looping = looping;
		dest.flipped = flipped;
		dest.closed = closed;
		return dest;
	}
	
	//Return a copy of this pair.
	public final LocationPair copy() {
		return new LocationPair(
				(Location) start.copyTo((Location) Location.obtain(0.0f, 0.0f)),
				(Location) end.copyTo((Location) Location.obtain(0.0f, 0.0f)),
				speed, looping, flipped, closed
		);
	}
	
	//Cloning.
	@Override
	public final Object clone() {
		return copy();
	}
	
}
