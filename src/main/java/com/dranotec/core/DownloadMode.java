/*
 * Chooses between chunked downloads with progress events and one unbounded transfer.
 */
package com.dranotec.core;

public enum DownloadMode {
	SYNCHRONOUS,
	ASYNCHRONOUS
}
