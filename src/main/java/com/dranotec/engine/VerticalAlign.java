/*
 * Vertical alignment choices that TextWidget uses to place its block of lines.
 */
package com.dranotec.engine;

public enum VerticalAlign
{
	CENTER, 
	TOP, 
	BOTTOM;
}
