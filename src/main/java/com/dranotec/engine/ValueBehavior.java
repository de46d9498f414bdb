package com.dranotec.engine;

/** Value types describe how a value behaves when accessed. */
public enum ValueBehavior {
  /** Values of this type behave normally. Moving beyond the maximum snaps to the closest boundary. */
  NORMAL,
  /** Values of this type have looping boundaries. Moving beyond the maximum places the value at the minimum. */
  LOOPING;
}
