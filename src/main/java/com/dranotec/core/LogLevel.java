package com.dranotec.core;

/**
 * The levels are ordered, and each one includes the messages of the levels above it.
 */
public enum LogLevel {

    // Logs only major messages.
    MAJOR,

    // Logs major and minor messages.
    MINOR,

    // Logs major, minor and verbose messages.
    VERBOSE;

}
