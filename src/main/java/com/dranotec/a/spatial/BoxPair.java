/*
 * Holds an ordered pair of bounding boxes with room for a normal, distance and point; matches
 * compares both boxes by reference identity and in order.
 */
package com.dranotec.a.spatial;

import com.dranotec.core.BoundingBoxComponent;
import com.dranotec.core.Vector32;

public final class BoxPair {
  public BoundingBoxComponent first;
  public BoundingBoxComponent second;
  public Vector32 normal;
  public float distance;
  public float[] point;

  public BoxPair(BoundingBoxComponent first, BoundingBoxComponent second) {
    this.first = first;
    this.second = second;
    this.normal = null;
  }

  /**
   * Swapped order does not match: (A, B) matches (A, B) but not (B, A).
   */
  public final boolean matches(BoxPair match) {
    if ((this.first == match.first) && (this.second == match.second)) {
      return true;
    }

    return false;
  }
};
