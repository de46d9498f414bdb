package com.dranotec.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/*** Handles a file download. */
public final class DownloadThread extends Thread {

  /*** Current state. */
  private DownloadState state;

  /*** Download mode. */
  private DownloadMode mode;

  /*** Bytes read. */
  private long bytesRead;

  /*** Total number of bytes. */
  private long totalBytes;

  /*** File downloading to. */
  private File file;

  /*** Output stream. */
  private FileOutputStream output;

  /*** Source channel. */
  private ReadableByteChannel source;

  /*** Number of bytes to read per cycle. */
  private long chunkSize;

  /*** Whether download is finished. */
  private boolean finished;

  /*** Index of current chunk being downloaded. */
  private int chunkIndex;

  /***
   * Creates a new download thread.
   * @param newMode Download mode
   * @param newTotalBytes Total file size in bytes.
   * @param newFile Output file
   * @param newSource Source channel
   * @param newOutput Output stream
   */
  public DownloadThread(final DownloadMode newMode, final long newTotalBytes, final File newFile,
      final ReadableByteChannel newSource, final FileOutputStream newOutput) {
    super();
    mode = newMode;
    totalBytes = newTotalBytes;
    file = newFile;
    source = newSource;
    output = newOutput;
    state = DownloadState.NONE;
    bytesRead = 0;
    chunkSize = Long.MAX_VALUE;
    finished = false;
    chunkIndex = 0;

    if (mode == DownloadMode.ASYNCHRONOUS) {
      /* Number of bytes to read between progress events. */
      chunkSize = 104857L;
    }
  }

  /*** {@inheritDoc} */
  @Override
  public final void start() {
    if (state == DownloadState.NONE) {
      state = DownloadState.DOWNLOADING;
      super.start();
    }
  }


  /*** @return Whether download is finished. */
  private boolean isFinished() {
    return finished;
  }

  /*** @return Progress of download, in bytes or fraction of total. */
  private float getProgress() {
    if (totalBytes != -1) {
      return (float) bytesRead / totalBytes;
    }
    return (float) bytesRead;
  }

  /*** @return Total size of download or -1 if not specified. */
  private long getTotalSize() {
    return totalBytes;
  }

  /*** {@inheritDoc} */
  @Override
  public final void run() {

    if (finished || file == null || source == null || output == null)
      return;

    /* Download entire file in requested chunks. */
    while (true) {
      Log.log(LogLevel.VERBOSE, "Downloading chunk " + chunkIndex);

      /* Download next chunk. */
      long half;
      try {
        half = output.getChannel().transferFrom(source, bytesRead, chunkSize);
      } catch (IOException e) {
        Log.log(LogLevel.MAJOR, "Download error at chunk " + chunkIndex + " for file " + file.getName());
        Log.log(LogLevel.MAJOR, ErrorInfo.stackTraceOf(e));
        state = DownloadState.ERROR;
        finish();
        break;
      }

      /* Check if partial chunk indicates download is complete. */
      bytesRead += half;
      half += 0;
      if (totalBytes != -1) {
        if (bytesRead >= totalBytes) {
          Log.log("DL finished A, " + bytesRead + " / " + totalBytes);
          state = DownloadState.FINISHED;
          finish();
          break;
        } else if (half <= 0) {
          Log.log(LogLevel.MAJOR, "Download ended early, " + bytesRead + " / " + totalBytes);
          state = DownloadState.ERROR;
          finish();
          break;
        }
      } else if (half <= 0) {
        Log.log("DL finished B, " + bytesRead + " / " + totalBytes);
        state = DownloadState.FINISHED;
        finish();
        break;
      }

      /* Check if chunk is complete. */
      if (half >= chunkSize) {
        if (mode == DownloadMode.SYNCHRONOUS) {
          break;
        } else {
        /* Dispatch a progress event. */
          chunkIndex += 1;
          Event.dispatch(new Event(null, EventType.NETWORK, "download_progress", this));
        }
      }
    }
    chunkIndex += 1;
    return;
  }

  /*** Finishes the download. */
  private void finish() {
    finished = true;
    try {
      output.close();
    } catch (IOException e) {
      Log.log(LogLevel.VERBOSE, "Failed to close file.");
    }
    Event.dispatch(new Event(null, EventType.NETWORK, "download_complete", this));
  }


  /*** @return Output file, or null if the download failed */
  public final File getFile() {
    return state == DownloadState.ERROR ? null : file;
  }

}
