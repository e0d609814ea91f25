/*
 * Four connection states of a room, from disconnected through connecting.
 */
package com.ixverix.dittosenderlib;

public enum RoomConnectionState {
    ROOMDISCONNECTED,
    ROOMDISCONNECTING,
    ROOMCONNECTED,
    ROOMCONNECTING
}
