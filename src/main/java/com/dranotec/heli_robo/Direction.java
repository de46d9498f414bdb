/*
 * Four directions, in the order up, down, left, right.
 */
package com.dranotec.heli_robo;

public enum  Direction {
	UP,DOWN,LEFT,RIGHT;
}
