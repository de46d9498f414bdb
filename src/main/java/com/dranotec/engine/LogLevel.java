/*
 * Levels ordered by verbosity; Log keeps messages at or below its level.
 */
package com.dranotec.engine;

public enum LogLevel {
    MAJOR, MINOR, VERBOSE;
}
