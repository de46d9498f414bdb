/*
 * Declares three loading states: unloaded, partial and loaded.
 */
package com.dranotec.engine;

public enum LoadState {
	UNLOADED,
	PARTIAL,
	LOADED,
}
