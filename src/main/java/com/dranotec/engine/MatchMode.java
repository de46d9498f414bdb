package com.dranotec.engine;

/**
 * Policy for message handling.
 * This determines how the generator
 * and receiver objects are handled
 * when checking events.
 */
public enum MatchMode {

    /** Any object! */
    ANY,

    /** Source must be the exact same object */
    STRICT,

    /** string name of source */
    NAME
}
