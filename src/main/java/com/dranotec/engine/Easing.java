package com.dranotec.engine;

// easing enum (see Tween.java)
public enum Easing
{
	/**
	 * tween.interpolate maps each curve to a blend weight for time 0..1.
	 */
	CONSTANT,
	EASEIN,
	EASEOUT,
	HERMITE,
	EXPOIN,
	EXPOOUT,
	EXPOINOUT,
	ELASTICOUT
};
