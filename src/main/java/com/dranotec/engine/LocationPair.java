package com.dranotec.engine;

import com.dranotec.core.Location;

public final class LocationPair {
	
	//Start and end locations.
	public Location first, second;
	
	//Movement speed.
	public float weight;
	
	//Whether to loop, flip, or be closed.
	public boolean flipX, flipY, locked;
	
	//Constructor.
	public LocationPair(Location first, Location second, float weight, boolean flipX, boolean flipY, boolean locked) {
		this.first = first;
		this.second = second;
		this.weight = weight;
		this.flipX = flipX;
		this.flipY = flipY;
		this.locked = locked;
	}
	
	//Copy into another pair.
	public final LocationPair copyTo(LocationPair dest) {
		dest.first.set(first.getX(), first.getY());
		dest.second.set(second.getX(), second.getY());
		dest.weight = weight;
		dest.flipX = flipX;
		dest.flipY = flipY;
		dest.locked = locked;
		return dest;
	}
	
	//Return a copy of this pair.
	public final LocationPair copy() {
		return new LocationPair(
				(Location) first.copyInto((Location) Location.obtain(0.0f, 0.0f)),
				(Location) second.copyInto((Location) Location.obtain(0.0f, 0.0f)),
				weight, flipX, flipY, locked
		);
	}
	
	//Cloning.
	@Override
	public final Object clone() {
		return copy();
	}
	
}
