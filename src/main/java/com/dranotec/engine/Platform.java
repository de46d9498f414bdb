package com.dranotec.engine;

/**
 * Reordering these constants changes ordinal() values and values() iteration order.
 */
public enum Platform {

  /*** Desktop. */
  DESKTOP,

  /*** Android mobile. */
  ANDROID,

  /*** Android controller. */
  OUYA,

  /*** HTML5 in-browser. */
  HTML5
}
