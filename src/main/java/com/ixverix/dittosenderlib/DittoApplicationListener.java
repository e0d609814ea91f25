package com.ixverix.dittosenderlib;

/**
 * Callbacks the application forwards to the adopted DittoActivity. Events are dropped while none
 * is set.
 */
public interface DittoApplicationListener {
    public void onRoomCodeConfigError(RoomError i);
    public void onGotConfigForRoomCode();
    public void onGettingConfigForRoomCode();
    public void onBadIPAddress(DirectConnectError i);
    public void onBadQuickConnectCode(DirectConnectError i);
    public void onBadQRCode(DirectConnectError i);
    public void onFailsSSPNegotiation(DirectConnectError i);
    public void onCacheLimitError(DirectConnectError i);

    public void onDidStop();
    public void onDidConnect();
    public void onDidNotConnect();

    /**
     * Raised by turnScreen() after it reads the display state.
     */
    public void onTurnOnScreen();
    public void onTurnOffScreen();

    /**
     * Elapsed time in milliseconds.
     */
    public void onLastActivity(long ms);
    public void onUpdateRequirement(String version);
}
