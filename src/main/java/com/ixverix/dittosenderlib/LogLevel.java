package com.ixverix.dittosenderlib;

import android.util.Log;

/**
 * Levels of log priorities
 */
public enum LogLevel {
    /**
     * Declared from most to least severe. getPriority returns the android.util.Log constant, where
     * a larger number is more severe, and Logger filters by comparing those numbers.
     */
    E
            {@Override public int getPriority() { return Log.ERROR; }},
    W
            {@Override public int getPriority() { return Log.WARN;  }},
    I
            {@Override public int getPriority() { return Log.INFO; }},
    D
            {@Override public int getPriority() { return Log.DEBUG; }},
    V
            {@Override public int getPriority() { return Log.VERBOSE; }};

    /**
     * Gets the priority of a log level
     *
     * @return Priority of the log level
     */
    abstract public int getPriority();
}
