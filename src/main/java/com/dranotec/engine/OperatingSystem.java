package com.dranotec.engine;

/**
 * Reordering these constants changes ordinal() values and values() iteration order.
 */
public enum OperatingSystem {

  /*** Windows. */
  WINDOWS,

  /*** Mac OSX. */
  MAC,

  /*** Linux. */
  LINUX,

  /*** Operating system type not currently supported. */
  UNKNOWN
}
