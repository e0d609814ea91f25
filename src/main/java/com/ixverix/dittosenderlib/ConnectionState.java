/*
 * States a connection can be in, including waiting on authorisation.
 */
package com.ixverix.dittosenderlib;

public enum ConnectionState {
	CONNECTED,
	DISCONNECTED,
	CONNECTING,
	WAITING_ON_AUTH,
}
