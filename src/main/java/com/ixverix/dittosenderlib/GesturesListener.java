package com.ixverix.dittosenderlib;

import android.support.annotation.NonNull;

/**
 * Return true to mark a short press as handled; the return value is ignored for long presses.
 */
public interface GesturesListener {
	/**
	 * Called when the user performs a detected gesture
	 *
	 * @param gestures Gestures object that detected the gesture
	 * @param gesture Gesture that was detected
	 *
	 * @return	true if the gesture was consumed, false if it should be passed on
	 */
	boolean onGesture(@NonNull Gestures gestures, @NonNull Gesture gesture);
}
