/*
 * Receives readiness changes and the Ethernet flag on every network update.
 */
package com.ixverix.dittosenderlib;

public interface NetworkStatusListener {

    void updateNetworkStatusChange(boolean status, boolean ethernet);

    void updateNetworkStatus(boolean ethernet);

}
