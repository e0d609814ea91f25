/*
 * Combines the handler contract with the room-connection and share-screen fragment callbacks.
 */
package com.ixverix.dittosenderlib;

public interface DittoFragmentListener extends DittoHandler, RoomConnectionFragmentListener, ShareScreenFragmentListener {}
