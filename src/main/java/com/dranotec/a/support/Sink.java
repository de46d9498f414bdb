package com.dranotec.a.support;

/**
 * Output sink that accepts text and indentation.
 */
public interface Sink {
    Sink write(final CharSequence str);
    Sink indent(final int level);
    void close();
}
