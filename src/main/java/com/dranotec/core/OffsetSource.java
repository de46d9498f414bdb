package com.dranotec.core;

/**
 * An interface that provides offsets for tiles upon request.
 * 
 */
public interface OffsetSource {

	/**
	 * Get offsets for this tile. Array should be in order of X, Y, and then (added on) scale X and scale Y.
	 */
	public float[] getOffsets();
	
}
