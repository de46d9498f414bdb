/*
 * Screen orientation; PORTRAIT makes Display swap the desktop axes and the virtual camera.
 */
package com.dranotec.core;

public enum Orientation {
	LANDSCAPE, PORTRAIT
}
