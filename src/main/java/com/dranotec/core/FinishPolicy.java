/*
 * Chooses what Trigger.fire does once finished: disable, remove from owner, or disable at once.
 */
package com.dranotec.core;

public enum FinishPolicy
{
    NONE,  KILL,  TOGGLE;
}
