/*
 * An unchecked exception for this library, with an optional message and an optional cause.
 */
package com.ixverix.dittosenderlib;

public class DittoException extends RuntimeException {

    public DittoException() {}

    public DittoException(String message) {
        super(message);
    }

    public DittoException(String message, Throwable cause) {
        super(message, cause);
    }

}
