package com.ixverix.dittosenderlib;

/**
 * Passed to the listener by Gestures: SHORT_PRESS after a single tap, LONG_PRESS after a long
 * press.
 */
enum Gesture {
    LONG_PRESS,     // Long press gesture
    SHORT_PRESS     // Short press gesture
}
