package com.dranotec.a.spatial;

import com.dranotec.engine.BoundingBox;
import com.dranotec.engine.Vector32;

public final class BoxPair {
  public BoundingBox firstBox;
  public BoundingBox secondBox;
  public Vector32 contact;

  public BoxPair(BoundingBox first, BoundingBox second) {
    this.firstBox = first;
    this.secondBox = second;
    this.contact = null;
  }

  public final boolean matches(BoxPair match) {
    if ((this.firstBox == match.firstBox) && (this.secondBox == match.secondBox)) {
      return true;
    }

    return false;
  }
};
