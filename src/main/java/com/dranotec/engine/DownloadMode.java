package com.dranotec.engine;

/*** Download modes. */
public enum DownloadMode {
  /**
   * Reordering these constants changes their ordinal() values and values() order.
   */
  SYNCHRONOUS, ASYNCHRONOUS
}
