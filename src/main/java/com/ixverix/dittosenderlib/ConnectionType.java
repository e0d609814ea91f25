/*
 * Ways a connection can be set up: direct, room code, or QR.
 */
package com.ixverix.dittosenderlib;

public enum ConnectionType {
	DIRECT,
	ROOM_CODE,
	QR,
}
