package com.dranotec.core;

/** Severity of an error.
 */
public enum Severity {
	/**
	 * Declaration order gives WARNING the lower ordinal, so compareTo ranks CRITICAL above it.
	 */
	WARNING,
	CRITICAL
}
