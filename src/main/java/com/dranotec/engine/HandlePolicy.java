package com.dranotec.engine;

/**
 * The policies for how the event
 * source interacts with whatever
 * dispatched a trigger condition.
 */
public enum HandlePolicy {

    /** Mark the event as 'handled' so other receivers don't respond */
    HANDLE,

    /** catch the event and send no further */
    CATCH
}
