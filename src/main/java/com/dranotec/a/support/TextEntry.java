/*
 * Queued entry that appends its character sequence, held by reference, to the writer unchanged.
 */
package com.dranotec.a.support;

import java.io.IOException;
import java.io.Writer;

final class TextEntry extends Object implements Writable {
    private final CharSequence text;

    public TextEntry(final CharSequence t) {
        text = t;
    }

    @Override
    public final void writeTo(final Writer writer) throws IOException {
        writer.append(text);
    }
}
