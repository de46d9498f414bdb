/*
 * Compass facings for actors, with NONE meaning no direction.
 */
package com.dranotec.actor;

public enum Direction {
    UP, DOWN, LEFT, RIGHT, 
    UPLEFT, UPRIGHT, DOWNLEFT, DOWNRIGHT, NONE;
}
