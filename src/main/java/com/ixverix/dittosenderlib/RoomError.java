/*
 * Room config errors; roomCodeConfigError raises an alert only for UNSUPPORTED_RECEIVER.
 */
package com.ixverix.dittosenderlib;

public enum RoomError {
    NONE,
    UNKNOWN,
    UNSUPPORTED_RECEIVER,
    RETRIEVAL_FAILURE
}
