/*
 * The contract shared by library components: begin and end hooks, a class and type tag, and
 * accessors for the other components.
 */
package com.ixverix.dittosenderlib;

public interface DittoHandler {

    void begin();
    void end();

    Class<?> getDittoHandlerClass();

    DittoHandlerType getType();

    DittoApplication getDittoApplication();

    DittoService getDittoService();

    DittoWrapper getDittoWrapper();

    DittoCapture getDittoCapture();

    DittoActivity getDittoActivity();

    Ditto getDitto();
}
