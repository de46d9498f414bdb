package com.dranotec.core.files;

import java.util.ArrayList;

/**
 * Platform specific functionality abstraction class.
 */
public abstract class EngineFiles {

    /**
     * Attempts to open the default web browser with the given URL.
     *
     * @param url The URL to open
     */
    public abstract void openUrl(String url);

    public abstract String encodeBase64(byte[] bytes);

    public abstract byte[] decodeBase64(String s);

    public abstract void init();

    public abstract ArrayList createList();

    public abstract String[] getNames();
}
