/*
 * Queued entry that writes count single spaces to the writer; zero or a negative count writes
 * nothing.
 */
package com.dranotec.a.support;

import java.io.IOException;
import java.io.Writer;

final class IndentEntry implements Writable {
    private final int count;

    public IndentEntry(final int count) {
        this.count = count;
    }

    @Override
    public final void writeTo(final Writer writer) throws IOException {
        for (int i=0; i<count; i++)
            writer.append(" ");
    }
}
