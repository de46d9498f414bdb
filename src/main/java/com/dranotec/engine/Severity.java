package com.dranotec.engine;

// Severity of an ErrorInfo; tags found in the warning messages are WARNING,
// all others are CRITICAL
public enum Severity {
    WARNING,
    /**
     * Also given to unknown tags, null and the literal "null".
     */
    CRITICAL
}
