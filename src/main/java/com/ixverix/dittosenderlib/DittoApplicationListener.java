/*
 * Callbacks that DittoApplication forwards to its registered activity: room-code config progress
 * and errors, direct-connect failures, stop and connect outcomes, and screen changes.
 */
package com.ixverix.dittosenderlib;

public interface DittoApplicationListener {
    public void onRoomCodeConfigError(RoomError error);
    public void onGotConfigForRoomCode();
    public void onGettingConfigForRoomCode();
    public void onBadIPAddress(DirectConnectError error);
    public void onBadQuickConnectCode(DirectConnectError error);
    public void onBadQRCode(DirectConnectError error);
    public void onFailsSSPNegotiation(DirectConnectError error);
    public void onCacheLimitError(DirectConnectError error);

    public void onDidStop();
    public void onDidConnect();
    public void onDidNotConnect();

    /**
     * Called by turnScreen after it records the display state.
     */
    public void onTurnOnScreen();
    public void onTurnOffScreen();

    public void onLastActivity(long ms);
    public void onUpdateRequirement(String updateMessage);
}
