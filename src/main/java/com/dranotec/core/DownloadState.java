/*
 * Lifecycle of a DownloadThread: unstarted, running, failed or completed.
 */
package com.dranotec.core;

public enum DownloadState {
	NONE, DOWNLOADING, ERROR, FINISHED
}
