package com.dranotec.core;

/**
 * Type of InputManager's (unused) input source field.
 */
public class InputSource {
}
