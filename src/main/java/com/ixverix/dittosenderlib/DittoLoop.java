/*
 * A thread base that keeps calling the subclass's trigger() while an atomic running flag is true,
 * and stops early when trigger() returns false. onBegin sets the flag and onEnd clears it, and
 * each ignores a repeated call. After the loop exits, run clears the uninterruptible flag.
 */
package com.ixverix.dittosenderlib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DittoLoop extends DittoThread {

    private static final String TAG = "DT-Loop";

    private AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    public void run() {
        // If onBegin has not set the flag before run starts, the loop body never runs.
        while(isRunning.get()) {
            if(!trigger()) {
                Logger.w(TAG, "Breaking loop prematurely...");
                break;
            }
        }
        setIsUninterruptible(false);
    }

    @Override
    protected void onBegin() {
        if (isRunning.get()) {
            Logger.w(TAG, "Already running...");
            return;
        }
        Logger.i(TAG, "!!! LOOP BEGIN !!!");
        isRunning.set(true);
    }

    @Override
    protected void onEnd() {
        if(!isRunning.get()) {
            Logger.w(TAG, "Not running yet...");
            return;
        }
        Logger.i(TAG, "!!! LOOP END !!!");
        isRunning.set(false);
    }

    @Override
    public void onInterrupt() {
        Logger.i(TAG, "Interrupting!");
    }

    protected abstract boolean trigger();

}
