package com.dranotec.engine;

/*** Screen orientation. */
public enum Orientation {
  /**
   * Declaration order fixes ordinal() and values(), so reordering shifts both.
   */
  LANDSCAPE, PORTRAIT
}
