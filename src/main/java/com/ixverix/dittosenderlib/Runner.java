/*
 * Wraps a Runnable in a Thread that logs before and after running it. If the Runnable is null,
 * running the thread only writes the two log lines.
 */
package com.ixverix.dittosenderlib;

public class Runner extends Thread {

    private static final String TAG = "DT-Runner";
    private Runnable runnable;

    public Runner(Runnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        Logger.v(TAG, "Running...");
        if (this.runnable != null) {
            this.runnable.run();
        }
        Logger.v(TAG, "Ran!");
    }

    @Override
    public String toString() {
        return "<" + TAG + " (" + super.toString() + ")>";
    }

}
