package com.dranotec.engine;

/**
 * Selects a Music or Sound backend and which category volume applies.
 */
public enum SoundType {
	MUSIC,
	SFX,
}
