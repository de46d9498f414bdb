/*
 * Whether Trigger.fire marks a matched event dirty or cancels it.
 */
package com.dranotec.core;

public enum HandlePolicy
{
    HANDLE,  CATCH;
}
