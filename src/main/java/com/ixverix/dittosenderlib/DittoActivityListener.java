/*
 * Callbacks a sender activity implements to show the state of updates, room-code configuration,
 * connecting and stopping, screen on and off, and direct-connect errors such as bad codes or cache
 * limits. onBackPressed returns a boolean to its caller.
 */
package com.ixverix.dittosenderlib;

import android.support.annotation.NonNull;

/**
    Interface for features needed for controlling the sender activity
 */
public interface DittoActivityListener {
    void updateRequirement(String updateMessage);
    void lastActivity(long time);
    void gettingConfigForRoomCode();
    void gotConfigForRoomCode();
    void roomCodeConfigError(RoomError error);
    void didConnect();
    void didNotConnect();
    void didStop();
    void needHelp();
    void turnOffScreen();
    void turnOnScreen();

    //Error Handling
    void badIPAddress(DirectConnectError error);
    void badQuickConnectCode(DirectConnectError error);
    void cacheLimitError(@NonNull DirectConnectError error);
    void failsSSPNegotiation(@NonNull DirectConnectError error);
    void badQRCode(@NonNull DirectConnectError error);

    //Misc
    boolean onBackPressed();
}
