package com.ixverix.dittosenderlib;

import android.app.Activity;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Class that detects gestures from an Android activity
 */
public class Gestures extends GestureDetector.SimpleOnGestureListener implements Ownable<Activity> {

    private static final String TAG = "DT-Gestures";                                        // Log tag

    // Private Instance Variables
    private Activity owner;                                                                 // Activity that will listen to our gestures
    private GesturesListener listener;                                                      // Listener for when we detect gestures
    /**
     * Null when the owner was null. It is built with a Handler on the owner's main looper, so its
     * delayed messages (such as long-press timing) run on the main thread.
     */
    private GestureDetector detector;                                                       // Gesture detector we will use to listen for touch events

    /**
     * Constructor
     *
     * @param owner Activity we will provide gesture detections for
     * @param listener Listener that will be called when the owner receives a gesture
     */
    public Gestures(Activity owner, GesturesListener listener) {
        // Pass to the super class
        super();

        // Assign instance variables
        this.owner = owner;
        // May be null; then no gesture is ever consumed and taps fall through to the default
        // handling.
        this.listener = listener;

        // Initialize gesture detector
        this.detector = null;

        // If the owner is valid then we can create a touch event detector for it
        if (this.owner != null) {
            // Create a detector that will listen to motion events
            this.detector = new GestureDetector(
                    this.owner,
                    this,
                    new Handler(this.owner.getMainLooper())
            );
        }
    }


    //
    // INTERCEPTORS
    //

    // Touch is down on the screen
    @Override
    public boolean onDown(MotionEvent ev) {
        return super.onDown(ev);
    }

    // Touch is up after press
    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        // If we consume the event then return true
        if (this.consumeDetectedGesture(Gesture.SHORT_PRESS) == true) {
            // The listener consumed the short press, so the tap is reported as handled.
            return true;
        }

        // Pass the event through
        return super.onSingleTapUp(ev);
    }

    // Touch has been long pressed without movement
    @Override
    public void onLongPress(MotionEvent ev) {
        // onLongPress has no return value, so whatever the listener returns is ignored here.
        this.consumeDetectedGesture(Gesture.LONG_PRESS);
    }



    // Touch is being dragged across the screen
    @Override
    public boolean onScroll(MotionEvent oldTouchEvent, MotionEvent recentTouchEvent, float horizontal, float vertical) {
        return super.onScroll(oldTouchEvent, recentTouchEvent, horizontal, vertical);
    }

    // Touch is down but has not yet moved or been released
    @Override
    public void onShowPress(MotionEvent ev) {
    }

    // Finger is dragged (and released) quickly across screen
    @Override
    public boolean onFling(MotionEvent firstTouchEvent, MotionEvent lastTouchEvent, float horizontalVelocity, float verticalVelocity) {
        return super.onFling(firstTouchEvent, lastTouchEvent, horizontalVelocity, verticalVelocity);
    }


    //
    // GETTERS & SETTERS
    //

    // Owner
    @Override
    public Activity getOwner() {
        return this.owner;
    }

    // Listener
    public GesturesListener getListener() {
        return this.listener;
    }

    // Detector
    public GestureDetector getDetector() {
        return this.detector;
    }


    //
    // SETUP & CLEANUP
    //

    /**
     * Tells the gestures detector to pass on the incoming motion event
     *
     * @param ev Motion event
     * @return true if the event was consumed, false if not
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // If the detector is invalid then return false
        if (this.detector == null) {
            // Without a detector (null owner) the event is reported as not consumed.
            return false;
        }

        // Pass along the motion event to the detector
        try {
            // The detector's own result is ignored; whenever a detector exists this method reports
            // the event as consumed.
            this.detector.onTouchEvent(ev);
        }
        catch (Exception exception) {
            // Exceptions from the detector or from listener callbacks it triggers are printed and
            // swallowed, so they never reach the caller of onTouchEvent.
            exception.printStackTrace();
        }

        // We consumed the event
        return true;
    }


    //
    // UTILITIES
    //

    private boolean consumeDetectedGesture(Gesture gesture) {
        // If we don't have a listener then we can't consume the gesture
        if (this.listener == null) {
            return false;
        }

        // The listener's answer decides consumption: true stops a short press from falling
        // through.
        return this.listener.onGesture(this, gesture);
    }
}
