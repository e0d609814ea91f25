/*
 * The two fragment kinds a DittoFragment subclass reports through getDittoFragmentType.
 */
package com.ixverix.dittosenderlib;

public enum DittoFragmentType {
    ROOM_CONNECTION,
    SHARE_SCREEN
}
