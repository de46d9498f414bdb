/*
 * Groups three vertices for a Polygon; the constructor sets vertex from a, and vertex is the field
 * markHidden reads.
 */
package com.dranotec.engine;

import com.dranotec.core.Location;

final class Triangle {
	private Polygon owner;
	public Location vertex;
	private Location vertexB, vertexC;
	
	public Triangle(Polygon owner, Location a, Location b, Location c) {
		vertex = a;
	}
}
