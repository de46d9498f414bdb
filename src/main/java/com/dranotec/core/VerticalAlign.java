/*
 * Vertical alignment modes; TextLabel bounds treat NONE like BOTTOM.
 */
package com.dranotec.core;

public enum VerticalAlign {
	CENTER, TOP, BOTTOM, NONE
}
