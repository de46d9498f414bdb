/*
 * Where Trigger.fire sends actions: the owner, global dispatch, or each action's own source.
 */
package com.dranotec.core;

public enum Scope
{
    LOCAL,  GLOBAL,  TARGET;
}
