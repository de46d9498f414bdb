package com.dranotec.core;

/**
 * Chooses whether an out-of-range value is clamped or wraps around.
 */
public enum ValueBehavior
{
    NORMAL,
    LOOPING;

    /*
     * NORMAL: The value is clamped to its limit. When clamping changes it and
     * it sits at the minimum or maximum, an event is sent out.
     * 
     * LOOPING: The value is not clamped; when read, it "loops around" so that
     * it stays within the limit, and no minimum or maximum events are sent.
     */
}
