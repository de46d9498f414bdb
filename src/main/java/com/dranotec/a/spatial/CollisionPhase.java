/*
 * Chooses whether a handler detects, resolves, or does both.
 */
package com.dranotec.a.spatial;

public enum CollisionPhase {
  DETECT,
  RESOLVE,
  FULL
};
