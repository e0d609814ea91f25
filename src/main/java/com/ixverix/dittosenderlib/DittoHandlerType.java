/*
 * Tags that identify what kind of library component a handler is; getType returns one of them.
 */
package com.ixverix.dittosenderlib;

public enum DittoHandlerType {
    Ditto,
    DittoApplication,
    DittoActivity,
    DittoFragment,
    DittoService,
    DittoWrapper,
    DittoCapture,
    DittoNotifications,
    DittoLogger,
    DittoContext,
    DittoTouchback
}
