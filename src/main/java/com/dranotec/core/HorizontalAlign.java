/*
 * Horizontal alignment modes; TextLabel bounds treat NONE like RIGHT.
 */
package com.dranotec.core;

public enum HorizontalAlign {
	CENTER, LEFT, RIGHT, NONE
}
