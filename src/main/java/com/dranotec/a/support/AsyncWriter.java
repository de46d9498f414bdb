/*
 * Writes queued text and indentation to a file on a background thread. open() must run first: it
 * marks the writer running and starts the thread, and write or indent throw IllegalStateException
 * before it. Each entry is written and flushed as it is taken from the queue. close() only raises
 * a flag; the thread keeps draining until the queue is empty and then closes the file.
 */
package com.dranotec.a.support;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AsyncWriter implements Sink, Runnable {
    private final Writer writer;
    private final BlockingQueue queue = new LinkedBlockingQueue();
    private volatile boolean running;
    private volatile boolean stopped;
    private File file;

    public AsyncWriter(File file) throws IOException {
        running = false;
        stopped = false;
        writer = new BufferedWriter(new FileWriter(file));
    }

    @Override
    public final Sink write(CharSequence s) {
        if (!running)
            throw new IllegalStateException("open() call expected before append()");
        try {
            // If the caller is interrupted while enqueuing, the entry is dropped without error.
            queue.put(new TextEntry(s));
        } catch (InterruptedException ie) {
        }
        return this;
    }

    @Override
    public final Sink indent(final int n) {
        if (!running)
            throw new IllegalStateException("open() call expected before append()");
        try {
            queue.put(new IndentEntry(n));
        } catch (InterruptedException ie) {
        }
        return this;
    }

    public final void open() {
        running = true;
        new Thread(this).start();
    }

    @Override
    public final void run() {
        do {
            if (stopped && queue.isEmpty())
                break;
            try {
                // The short timed poll lets the loop recheck the stop flag while the queue is
                // empty.
                Writable w=(Writable)queue.poll(100L, TimeUnit.MICROSECONDS);
                if (w != null)
                    try {
                        w.writeTo(writer);
                        writer.flush();
                    } catch (IOException ie) {
                    }
            } catch (InterruptedException interrupted) {
            }
        } while (true);
        try {
            writer.close();
        } catch (IOException ie) {
        }
    }

    @Override
    public final void close() {
        stopped = true;
    }

    /**
     * True while entries are queued; an entry already taken but still being written does not
     * count.
     */
    public final boolean isBusy() {
        return !queue.isEmpty();
    }
}
