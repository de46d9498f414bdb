/*
 * Kinds of change a scene node can be told about; DEPTH is handled separately from the
 * transform-affecting kinds.
 */
package com.dranotec.engine;

public enum ChangeType {
    LOCATION, ROTATION, SCALE, DEPTH, ALL
}
