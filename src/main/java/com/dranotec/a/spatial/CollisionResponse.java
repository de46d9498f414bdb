/*
 * Per-side reaction of a collision pair: none, resolve or constrain.
 */
package com.dranotec.a.spatial;

public enum CollisionResponse {
  NONE,
  RESOLVE,
  CONSTRAIN
};
