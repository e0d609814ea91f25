package com.ixverix.dittosenderlib;

import android.support.annotation.Nullable;

/**
 * Kills a handler
 */
public class Killer extends DittoThread {

	private static final String TAG = "DT-Killer"  ;		    // Log tag

	// Private Instance Variables
	private DittoHandler handler;		    					// Handler that will be killed
	/**
	 * Each constructor sets either the handler or the thread; the other stays null and run skips
	 * it.
	 */
	private DittoThread thread;									// Thread that will be killed
	/**
	 * Read after each kill completes; set it before the killer runs or the notifications are
	 * missed.
	 */
	private KillerListener listener;		    				// Listener for the killer

	/**
	 * Constructor
	 *
	 * @param handler Handler to kill
	 */
	public Killer(@Nullable DittoHandler handler) {
		// Pass to the super class
		super();

		// Initialize variables
		this.handler = handler;
		this.thread = null;
		this.listener = null;
	}
	public Killer(@Nullable DittoThread thread) {
		// Pass to the super class
		super();

		// Initialize variables
		this.handler = null;
		this.thread = thread;
		this.listener = null;
	}


	//
	// GETTERS & SETTERS
	//

	// Listener
	public void setListener(@Nullable KillerListener listener) {
		this.listener = listener;	// Assign the listener
	}


	//
	// UTILITIES
	//

	@Override
	public void run() {
		// Kill our handler
		kill(this.handler);

		// Kill our thread
		kill(this.thread);
	}

	/**
	 * Kills a handler
	 *
	 * @param handler Handler to kill
	 *
	 * @return True if the handler was killed, false if not
	 */
	private boolean kill(@Nullable DittoHandler handler) {
		// If the handler is invalid then we can't kill it
		if (handler == null) {
			// Nothing to end: no log line and no listener call for a null target.
			return false;
		}

		// Log that we are killing the handler
		Logger.v(TAG, "Killing victim: " + Utilities.getIdentifier(handler));

		// end() finishes before the "has been killed" log line and before the listener is told.
		handler.end();

		// Log that we killed the handler
		Logger.v(TAG, "Victim (" + Utilities.getIdentifier(handler) + ") has been killed!");

		// If we have a listener then let them know we're done
		if (this.listener != null) {
			// The listener hears only about targets that were actually ended.
			this.listener.onKill(handler);
		}

		return true;
	}
	private boolean kill(@Nullable DittoThread thread) {
		// If the thread is invalid then we can't kill it
		if (thread == null) {
			// A null thread is skipped the same way as a null handler.
			return false;
		}

		// Log that we are killing the thread
		Logger.v(TAG, "Killing victim: " + Utilities.getIdentifier(thread));

		thread.end();

		// Log that we killed the thread
		Logger.v(TAG, "Victim (" + Utilities.getIdentifier(thread) + ") has been killed!");

		// If we have a listener then let them know we're done
		if (this.listener != null) {
			// Called only after thread.end() has returned.
			this.listener.onKill(thread);
		}

		return true;
	}


	//
	// DITTO THREAD I/F
	//

	// On Begin
	@Override
	protected void onBegin() {
	}

	// On End
	@Override
	protected void onEnd() {
    }
}
