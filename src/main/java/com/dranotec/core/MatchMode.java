/*
 * How Trigger.fire compares sources: not at all, by identity, by name or by type.
 */
package com.dranotec.core;

public enum MatchMode
{
    ANY,  STRICT,  NAME,  TYPE;
}
