package com.dranotec.princess;

/**
 * An enumeration, indicating one of four cardinal directions.
 *
 */
public enum Direction {

	/**
	 * Declaration order fixes ordinal() and values() order.
	 */
	UP, DOWN, LEFT, RIGHT;

	private Direction() {}

}
