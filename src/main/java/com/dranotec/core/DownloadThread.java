/*
 * Copies bytes from a readable channel into a file output stream on a separate thread, writing
 * each transfer at the offset already reached. In asynchronous mode data moves in chunks of 104857
 * bytes, with a progress event after each full chunk. In synchronous mode a single unbounded
 * transfer is attempted. Ending, whether complete or failed, closes the stream and dispatches a
 * completion event.
 */
package com.dranotec.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

public final class DownloadThread extends Thread {

public DownloadThread(DownloadMode mode, long totalSize, File file, ReadableByteChannel inChannel, FileOutputStream outStream) {

	
	this.mode = mode;
	this.totalSize = totalSize;
	this.file = file;
	this.inChannel = inChannel;
	this.outStream = outStream;
	this.state = DownloadState.NONE;
	this.bytesDone = 0;
	this.chunkSize = Long.MAX_VALUE;
	this.finished = false;
	this.chunkIndex = 0;

	if (mode == DownloadMode.ASYNCHRONOUS) {
		this.chunkSize = 104857; // 0.1 megabyte.
	}
}

@Override
public final void start() {
	// Only the first call, made while the state is NONE, launches the thread, so repeated calls
	// are ignored.
	if (state == DownloadState.NONE) {
		state = DownloadState.DOWNLOADING;
		super.start();
	}
}

private boolean isFinished() {
	return finished;
}

private float getProgress() {
	// A total of -1 means the size is unknown, and then the raw byte count is returned instead of
	// a fraction; for example, 52428 of 104857 gives about 0.5.
	if (totalSize != -1) {
		return (float)bytesDone / totalSize;
	}
	else {
		return bytesDone;
	}
}

private long totalSize;

private long getTotalSize() {
	return totalSize;
}

@Override
public final void run() {
	if (finished || file == null || inChannel == null || outStream == null) {
		return;
	}

	while (true) {
		Log.log(LogLevel.VERBOSE, "Downloading chunk " + chunkIndex);
		long transfer;
		try {
			// transferFrom may move fewer bytes than chunkSize, so bytesDone sets the write
			// position for the next pass.
			transfer = outStream.getChannel().transferFrom(inChannel, bytesDone, chunkSize);
		}
		catch (IOException e) {
			Log.log(LogLevel.MAJOR, "Download error at chunk " + chunkIndex + " for file " + file.getName());
			Log.log(LogLevel.MAJOR, ErrorInfo.stackTraceToString(e));
			state = DownloadState.ERROR;

			finishDownload();

			break;
		}
		bytesDone += transfer;
		long justDone = transfer + 0;
		// With a known size, reaching it finishes the download, and a zero transfer before that
		// counts as an error.
		if (totalSize != -1) {
			if (bytesDone >= totalSize) {
				Log.log("DL finished A, " + bytesDone + " / " + totalSize);
				state = DownloadState.FINISHED;

				finishDownload();

				break;
			}
			else if (transfer <= 0) {
				Log.log(LogLevel.MAJOR, "Download ended early at chunk " + chunkIndex + " for file " + file.getName() + ", " + bytesDone + " / " + totalSize);
				state = DownloadState.ERROR;

				finishDownload();

				break;
			}
		}
		else {
			// With an unknown size, only a zero-byte transfer marks the end.
			if (transfer <= 0) {
				Log.log("DL finished B, " + bytesDone + " / " + totalSize);
				state = DownloadState.FINISHED;

				finishDownload();

				break;
			}
		}

		// A short transfer loops again without an event, and only a full chunk advances
		// chunkIndex.
		if (justDone < chunkSize) {
			// do nothing.
		}
		else {
			if (mode == DownloadMode.SYNCHRONOUS) {
				break;
			}

			chunkIndex++;
			// Send event signalling finished chunk.
			Event.dispatch(new Event(null, EventType.NETWORK, "download_progress", this));
		}
	}

	chunkIndex++;
}

private void finishDownload() {
	finished = true;
	try {
		outStream.close();
	}
	catch (IOException e) {
		Log.log(LogLevel.VERBOSE, "Failed to close file.");
	}
	// Send event signalling finished task.
	Event.dispatch(new Event(null, EventType.NETWORK, "download_complete", this));
}

public final File getFile() {
	// After an error, callers get null instead of the partly written file.
	return state == DownloadState.ERROR ? null : file;
}

private DownloadMode mode;
private long bytesDone;
private int chunkIndex;
private long chunkSize;

private File file;
private ReadableByteChannel inChannel;
private FileOutputStream outStream;

private boolean finished;

private DownloadState state;
}
