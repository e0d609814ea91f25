/*
 * Declares the callbacks that an implementor receives for connection results, state changes,
 * connect errors, password prompts and room-code configuration; as it extends DittoHandler, every
 * implementor must also provide that interface's methods.
 */
package com.ixverix.dittosenderlib;

public interface DittoWrapperListener extends DittoHandler {
    void didStop();
    void didConnect();
    void didNotConnect();
    void didNetworkChange();
    void onLastActivity(long timestamp);
    void wrapperChangedState(DittoWrapper dittoWrapper, ConnectionState fromState, ConnectionState toState);
    void onUpdateRequirement(String updateMessage);

    /**
     * These five callbacks each take a DirectConnectError, so one handler can tell the failures
     * apart.
     */
    void badIPAddress(DirectConnectError error);
    void badQRCode(DirectConnectError error);
    void badQuickConnectCode(DirectConnectError error);
    void cacheLimitError(DirectConnectError error);
    void failsSSPNegotiation(DirectConnectError error);

    void onWantPassword();
    void onEnterPassword();

    void gettingConfigForRoomCode(String code);
    void gotConfigForRoomCode(String code);
    void roomCodeConfigError(RoomError error);
}
