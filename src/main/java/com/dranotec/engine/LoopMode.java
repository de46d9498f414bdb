package com.dranotec.engine;

// loop mode enum
public enum LoopMode
{
	/**
	 * none stops at duration, repeat restarts, reverse swaps start and end each cycle.
	 */
	NONE,
	REPEAT,
	REVERSE
};
