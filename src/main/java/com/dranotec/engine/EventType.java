/*
 * Names the event kinds; Event keeps listener lists only for SYSTEM through ERROR.
 */
package com.dranotec.engine;

public enum EventType {
	NONE, SYSTEM, GAME, KEYBOARD, MOUSE, CONTROLLER, MOTION, GUI, NETWORK, ERROR, GETTER, SETTER
}
