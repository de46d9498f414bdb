/*
 * Chooses what Tween.update does when progress reaches time.
 */
package com.dranotec.core;

public enum FinishPolicy2
{
	NONE,
	REPEAT,
	REVERSE
}
