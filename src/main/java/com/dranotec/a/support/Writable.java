/*
 * Common contract for queued entries: each writes its own content to a writer.
 */
package com.dranotec.a.support;

import java.io.IOException;
import java.io.Writer;

interface Writable {
    void writeTo(Writer writer) throws IOException;
}
