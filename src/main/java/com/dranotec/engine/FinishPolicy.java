package com.dranotec.engine;

/**
 * Operation modes for how a trigger
 * interacts with its chain when it is
 * finished firing.
 */
public enum FinishPolicy {

    /** We are still in the chain and can fire again */
    NONE,

    /** We are killed and removed from the chain */
    KILL,

    /** We are temporarily disabled until toggled once again */
    TOGGLE
}
