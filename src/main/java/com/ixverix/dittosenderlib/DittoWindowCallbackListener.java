package com.ixverix.dittosenderlib;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Notified by DittoWindowCallback before the original window callback handles the event; returning
 * nothing, it cannot consume the event.
 */
public interface DittoWindowCallbackListener {
    /**
     * Called whenever an onTouch event occurs within the window callback
     *
     * @param event Motion event that occurred
     */
    void onTouch(MotionEvent event);

    /**
     * Called whenever an onKey event occurs within the window callback
     *
     * @param event Key event that occurred
     */
    void onKey(KeyEvent event);
}
