package com.dranotec.engine;

/*** State of a file download. */
public enum DownloadState {
  /**
   * Constant order fixes ordinal() and values() iteration, so reordering shifts both.
   */
  NONE, DOWNLOADING, ERROR, FINISHED
}
