/*
 * A context wrapper that joins the shared Ditto singleton as a handler. The constructor registers
 * it through begin(), end() unregisters it, and finalize also calls end(). Each getter looks up
 * the singleton on every call instead of caching it. Subclasses hook onBegin and onEnd, which run
 * after registration and unregistration.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;

public class DittoContext extends ContextWrapper implements DittoHandler {
    private static final String TAG = "DT-Context";

    public DittoContext(@NonNull Context context) {
        super(context);

        // Runs from the constructor, so an onBegin override executes before the subclass's own
        // field initializers and constructor body.
        this.begin();
    }

    @Override
    public Class<?> getDittoHandlerClass() {
        return DittoContext.class; }

    @Override
    public DittoHandlerType getType() {
        return DittoHandlerType.DittoContext; }

    @Override
    public DittoActivity getDittoActivity() {
        return getDitto().getDittoActivity(); }

    @Override
    public DittoCapture getDittoCapture() { return getDitto().getDittoCapture(); }

    @Override
    public DittoApplication getDittoApplication() { return getDitto().getDittoApplication(); }

    @Override
    public DittoService getDittoService() {
        return getDitto().getDittoService(); }

    @Override
    public DittoWrapper getDittoWrapper() { return getDitto().getDittoWrapper(); }

    @Override
    public Ditto getDitto() { return Ditto.getInstance(); }

    @Override
    public void begin() {
        Logger.i(TAG, "!!! CONTEXT BEGIN !!!");

        getDitto().register(this);

        this.onBegin();
    }
    public void onBegin() {

    }

    @Override
    public void end() { Logger.i(TAG, "!!! CONTEXT END !!!");

        getDitto().unregister(this);

        this.onEnd();
    }
    public void onEnd() {

    }

    @Override
    protected void finalize() throws Throwable {
        // Calls end() whatever happened before, so a context already ended explicitly runs onEnd a
        // second time.
        this.end();

        super.finalize();
    }

    @Override
    public String toString() {
        // Every instance returns the same fixed tag.
        return TAG;
    }
}
