package com.dranotec.core.files;

import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;

/**
 * Desktop version of {@code Platform}.
 */
public final class EngineFilesImpl extends EngineFiles {

    @Override
    public final void openUrl(final String s) {
        try {
            Desktop.getDesktop().browse(URI.create(s));
        } catch (final Exception e) {
            final ErrorInfo errorInfo = ErrorInfo.forKey("generic_warning");
            errorInfo.addNote(ErrorInfo.stackTraceToString(e));
            Event.dispatch(new Event(null, EventType.ERROR, "generic_warning", errorInfo));
        }
    }

    @Override
    public final String encodeBase64(final byte[] bytes) {
        return Base64.encodeBase64String(bytes);
    }

    @Override
    public final byte[] decodeBase64(final String s) {
        return Base64.decodeBase64(s);
    }

    @Override
    public final void init() {
    }

    @Override
    public final ArrayList createList() {
        return new ArrayList();
    }

    @Override
    public final String[] getNames() {
        return new String[0];
    }
}
