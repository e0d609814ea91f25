/*
 * Gives subclasses a managed thread lifecycle tied to the Ditto singleton. begin() calls onBegin,
 * records the calling thread as parent, registers the thread with the owner and starts it. end()
 * calls onEnd, unregisters the thread, interrupts it and joins it. isAlive tracks begin and end
 * calls rather than the thread's own state. isUninterruptible lets a subclass refuse interrupts,
 * and end() keeps retrying until one is accepted.
 */
package com.ixverix.dittosenderlib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DittoThread extends Thread
{
	private static final String TAG                         = "DT-Thread";
	
	private Thread parent                                   = null;
	
	private AtomicBoolean isAlive                           = null;
	private AtomicBoolean isUninterruptible                 = null;
	
	public DittoThread()
	{
		isAlive = new AtomicBoolean(false);
		isUninterruptible = new AtomicBoolean(false);
	}
	
	public void begin()
	{
		Logger.i(DittoThread.TAG, "!!! THREAD BEGIN !!!");
		
		if (isAlive.get())
			Logger.i(DittoThread.TAG, "Already alive...");
		
		onBegin();
		
		parent = Thread.currentThread();
		
		Logger.i(DittoThread.TAG, Utilities.getIdentifier(this) + " has been started from parent thread: " + Utilities.getIdentifier(parent));
		
		getOwner().register(this);
		
		isAlive.set(true);
		
		try
		{
			// Starting a thread a second time throws IllegalThreadStateException, which is printed
			// and ignored, so a repeated begin() only reruns the hook and the registration.
			start();
		}
		catch(IllegalThreadStateException e)
		{
			e.printStackTrace();
		}
	}
	
	public void end()
	{
		if (!isAlive.get())
			Logger.i(DittoThread.TAG, "Not alive yet...");
		
		onEnd();
		
		isAlive.set(false);
		
		getOwner().unregister(this);
		
		boolean didInterrupt = false;
		// If the first interrupt is refused, the loop retries with Utilities.preventThreadLock
		// between tries. It ends once an interrupt is accepted and the thread is in neither
		// WAITING nor TIMED_WAITING. An accepted first interrupt skips the loop.
		if (!doInterrupt())
		{
			while((!didInterrupt) || (getState() == State.WAITING) || (getState() == State.TIMED_WAITING))
			{
				Utilities.preventThreadLock();
				Logger.i(DittoThread.TAG, "Breaking wait...");
				didInterrupt = doInterrupt();
			}
		}
		
		Logger.i(DittoThread.TAG, "Terminating...");
		
		try
		{
			// Blocks the caller until run() returns, so end() must be called from a thread other
			// than this one.
			join();
		} catch (InterruptedException e)
		{
			Logger.i(DittoThread.TAG, "Interrupted...");
			e.printStackTrace();
		}
		
		
		Logger.i(DittoThread.TAG, "!!! THREAD END !!!");
	}
	
	public boolean doInterrupt()
	{
		if (getIsUninterruptible())
		{
			Logger.i(DittoThread.TAG, "Not yet...");
			
			return false;
		}
		else
		{
			Logger.i(DittoThread.TAG, "Interrupting...");
			
			// The subclass hook runs before the thread's interrupt flag is set.
			onInterrupt();
			
			interrupt();
			
			Logger.i(DittoThread.TAG, "Interrupted!");
			
			return true;
		}
	}
	
	public void onInterrupt()
	{
		Logger.i(DittoThread.TAG, "Interrupting!");
	}
	
	protected abstract void onBegin();
	protected abstract void onEnd();
	
	public void kill()
	{
		getOwner().kill(this);
	}
	
	public Thread getParent()
	{
		return parent;
	}
	
	public boolean getIsAlive()
	{
		return isAlive.get();
	}
	
	public boolean getIsUninterruptible()
	{
		return isUninterruptible.get();
	}
	
	public void setIsUninterruptible(boolean isUninterruptible)
	{
		this.isUninterruptible.set(isUninterruptible);
	}
	
	public static Ditto getOwner()
	{
		return Ditto.getInstance();
	}
}
