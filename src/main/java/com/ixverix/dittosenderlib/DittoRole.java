/*
 * Four role values: Sender and Receiver, plus Null and Unknown.
 */
package com.ixverix.dittosenderlib;

public enum DittoRole {
    Sender,
    Receiver,
    Null,
    Unknown
}
