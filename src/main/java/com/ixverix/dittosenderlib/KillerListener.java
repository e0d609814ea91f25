package com.ixverix.dittosenderlib;

import android.support.annotation.Nullable;

/**
 * Listener for the killer
 */
public interface KillerListener {
	/**
	 * Called when a handler is killed by the killer
	 *
	 * @param handler Handler that was killed by the killer
	 */
	void onKill(@Nullable DittoHandler handler);

	/**
	 * Called when a thread is killed by the killer
	 *
	 * @param thread Thread that was killed by the killer
	 */
	void onKill(@Nullable DittoThread thread);
}
