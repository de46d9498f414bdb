/*
 * Enumerates four input sources: keyboard, controller, mouse and touch values.
 */
package com.dranotec.demonshymn;

public enum InputMode {
	KEYBOARD, CONTROLLER, MOUSE, TOUCH;
}
