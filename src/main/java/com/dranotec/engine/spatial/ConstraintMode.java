package com.dranotec.engine.spatial;

public enum ConstraintMode {
  EXACT,
  PUSH,
  PULL
};
