/*
 * Names the easing curves that Tween.interpolate picks between.
 */
package com.dranotec.core;

public enum EasingType
{
	CONSTANT,
	EASEIN,
	EASEOUT,
	HERMITE,
	EXPOIN,
	EXPOOUT,
	EXPOINOUT,
	ELASTICOUT,
	BOUNCEOUT
}
