/*
 * A wrapper listener that also hears capture start and end.
 */
package com.ixverix.dittosenderlib;

public interface DittoCaptureListener extends DittoWrapperListener {

    public void captureBegin();
    public void captureEnd();
}
