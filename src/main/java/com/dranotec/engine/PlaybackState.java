/*
 * Playback states a sound instance moves through; STOPPED instances get purged from the registry.
 */
package com.dranotec.engine;

public enum PlaybackState {
	PLAYING,
	PAUSED,
	STOPPED,
}
