package com.ixverix.dittosenderlib;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Class that helps us intercept touch and key events
 */
public class DittoWindowCallback extends DittoContext implements Window.Callback {

    /**
     * Also returned by toString, so log lines that print this object show this tag.
     */
    private static final String TAG = "DT-WindowCallback";                          // Log tag

    // Private Instance Variables
    private Window.Callback callback;                                               // Reference to our original callback
    /**
     * Null until setListener is called; while null, events still reach the original callback.
     */
    private DittoWindowCallbackListener listener;                                   // Listener for when we intercept events

    /**
     * Constructor
     *
     * @param activity Activity that will be monitored
     */
    public DittoWindowCallback(@NonNull DittoActivity activity) {
        super(activity);

        // Attempt to replace the existing callback
        Window window = activity.getWindow();
        // Keep the window's current callback before replacing it; every method below forwards to
        // it. If the window had none, this stays null and each forward reports "not handled"
        // (false) or returns null.
        this.callback = window.getCallback();
        // From here on the window delivers all of its events to this object instead of the
        // previous callback.
        window.setCallback(this);

        // Set up to be an invalid listener
        this.listener = null;
    }

    //
    // GETTERS & SETTERS
    //

    // Listener
    public void setListener(DittoWindowCallbackListener listener) {
        // Passing null stops key and touch events from reaching a listener; forwarding to the
        // original callback continues.
        this.listener = listener;
    }


    //
    // INTERFACE IMPLEMENTATIONS
    //

    /**
     * --- DittoContext ---
     */
    @Override
    public void onBegin() {
        Logger.i(TAG, "!!! WINDOW CALLBACK BEGIN !!!");
    }
    @Override
    public void onEnd() {
        Logger.i(TAG, "!!! WINDOW CALLBACK END !!!");
    }


    //
    // INTERCEPTORS
    //

    // Key Press
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Pass the event to the listener
        if (this.listener != null) {
            // The listener sees every key event first and cannot consume it; its call returns
            // nothing, so dispatch always continues to the original callback.
            this.listener.onKey(event);
        }

        // The result comes only from the original callback; with none, the key event is reported
        // as not handled.
        return this.callback != null && this.callback.dispatchKeyEvent(event);
    }

    // Key Shortcut Event
    @SuppressLint("NewApi")
    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.callback != null && this.callback.dispatchKeyShortcutEvent(event);
    }

    // Touch Event
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Pass the event to the listener
        if (this.listener != null) {
            // Same as for keys: the listener is told first, and the touch event is still passed on
            // whatever it does.
            this.listener.onTouch(event);
        }

        // Only the original callback decides whether the touch was consumed.
        return this.callback != null && this.callback.dispatchTouchEvent(event);
    }

    // Trackball Movement Event
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return this.callback != null && this.callback.dispatchTrackballEvent(event);
    }

    // Generic Motion Event
    @SuppressLint("NewApi")
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.callback != null && this.callback.dispatchGenericMotionEvent(event);
    }

    // Requested To Populate Accessibility Event
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.callback != null && this.callback.dispatchPopulateAccessibilityEvent(event);
    }

    // Inflate A Panel View
    @Override
    public View onCreatePanelView(int featureID) {
        // Null tells the window to use no custom panel view when there is no original callback.
        return this.callback != null ? this.callback.onCreatePanelView(featureID) : null;
    }

    // Create A Menu Panel
    @Override
    public boolean onCreatePanelMenu(int featureID, Menu menu) {
        return this.callback != null && this.callback.onCreatePanelMenu(featureID, menu);
    }

    // Prepare A Panel To Be Showed
    @Override
    public boolean onPreparePanel(int featureID, View view, Menu menu) {
        return this.callback != null && this.callback.onPreparePanel(featureID, view, menu);
    }

    // Activity Menu Opened
    @Override
    public boolean onMenuOpened(int featureID, Menu menu) {
        return this.callback != null && this.callback.onMenuOpened(featureID, menu);
    }

    // Activity Menu Item Selected
    @Override
    public boolean onMenuItemSelected(int featureID, MenuItem item) {
        return this.callback != null && this.callback.onMenuItemSelected(featureID, item);
    }

    // Activity Window Attributes Changed
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (this.callback == null) {
            return;
        }

        this.callback.onWindowAttributesChanged(attrs);
    }

    // Activity Window Content Changed
    @Override
    public void onContentChanged() {
        if (this.callback == null) {
            return;
        }

        this.callback.onContentChanged();
    }

    // Activity Window Focus Changed
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (this.callback == null) {
            return;
        }

        this.callback.onWindowFocusChanged(hasFocus);
    }

    // Attached To Window
    @Override
    public void onAttachedToWindow() {
        if (this.callback == null) {
            return;
        }

        this.callback.onAttachedToWindow();
    }

    // Detached From Window
    @Override
    public void onDetachedFromWindow() {
        if (this.callback == null) {
            return;
        }

        this.callback.onDetachedFromWindow();
    }

    // Menu Closed
    @Override
    public void onPanelClosed(int featureID, Menu menu) {
        if (this.callback == null) {
            return;
        }

        this.callback.onPanelClosed(featureID, menu);
    }

    // Search Was Requested
    @Override
    public boolean onSearchRequested() {
        return this.callback != null && this.callback.onSearchRequested();
    }
    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        // API 23 support
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 this overload never forwards and reports the search as not handled.
            return false;
        }

        return this.callback != null && this.callback.onSearchRequested(searchEvent);
    }

    // Starting Action Mode
    @SuppressLint("NewApi")
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callbackForAction) {
        return this.callback != null ? this.callback.onWindowStartingActionMode(callbackForAction) : null;
    }
    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callbackForAction, int type) {
        // API 23 support
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the typed action-mode request is never forwarded and no action mode is
            // started here.
            return null;
        }

        return this.callback != null ? this.callback.onWindowStartingActionMode(callbackForAction, type) : null;
    }

    // Initiated Action Mode
    @SuppressLint("NewApi")
    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (this.callback == null) {
            return;
        }

        this.callback.onActionModeStarted(mode);
    }

    // Finished Action Mode
    @SuppressLint("NewApi")
    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (this.callback == null) {
            return;
        }

        this.callback.onActionModeFinished(mode);
    }

    // Provide A Keyboard Shortcut
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, @Nullable Menu menu, int deviceId) {
        // API 24 support
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Below API 24 no shortcuts are added to data.
            return;
        }

        if (this.callback == null) {
            return;
        }

        this.callback.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    // Has The Pointer Captured Our Window?
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // API 26 support
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26 the change is not forwarded.
            return;
        }

        if (this.callback == null) {
            return;
        }

        this.callback.onPointerCaptureChanged(hasCapture);
    }


    //
    // OVERRIDES
    //

    /**
     * !!! toString !!!
     */
    @Override
    public String toString() {
        // Same string as the log tag.
        return TAG;
    }
}
