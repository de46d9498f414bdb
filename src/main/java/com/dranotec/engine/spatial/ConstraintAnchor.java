package com.dranotec.engine.spatial;

public enum ConstraintAnchor {
  FIRST,
  SECOND,
  BOTH
};
