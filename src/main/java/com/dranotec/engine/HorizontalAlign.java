/*
 * Horizontal alignment choices that TextWidget uses to place each drawn line of text.
 */
package com.dranotec.engine;

public enum HorizontalAlign
{
	CENTER, 
	LEFT, 
	RIGHT;
}
