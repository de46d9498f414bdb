package com.dranotec.engine;

/**
 * Scope for how the owner and source
 * of a trigger can be related.
 */
public enum Scope {

    /** Locally handled callback or signal to owning object */
    LOCAL,

    /** Global callback or signal to the dispatcher */
    GLOBAL,

    /** Callbacks on other objects */
    TARGET
}
