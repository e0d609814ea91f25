package com.ixverix.dittosenderlib;

/**
 * Possible errors of a direct connection.
 */
public enum DirectConnectError {
    NONE,
    UNKNOWN,
    BAD_IP_ADDRESS,
    BAD_QUICK_CONNECT_CODE,
    BAD_QR_CODE,
    FAILS_SSP_NEGOTIATION,
    CACHE_LIMIT_ERROR,
    FRAME_BUFFER_ERROR,
}
