package com.ixverix.dittosenderlib;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * List that can be locked
 */
public class LockableList<T> extends ArrayList<T> implements Lock {

    private static final String TAG = "DT-LockableList";                        // Log tag
    /**
     * Static registry of named lists, shared by all element types. The first list created with an
     * identifier owns that key; it is removed in its finalize, and the map is dropped when it
     * empties. It is read and changed only while holding LockableList.class, as finalize runs on
     * its own thread.
     */
    private static TreeMap<String, LockableList<?>> instances;                 	// Instances of the list

    // Private Instance Variables
    private DittoLock lock;                                                   // Lock used by the list
    /**
     * Null for unnamed lists: they are never registered, never log lock activity, and toString
     * shows their contents.
     */
    private String identifier;                                          // Identifier for the list
    /**
     * Thread recorded by lock(); cleared when that same thread calls unlock().
     */
    private Thread owner;                                                       // Thread that owns the list

    /**
     * Constructor
     */
    public LockableList() {
        // Pass to the super class
        super();

        // Initialize the variables
        this.initialize(null);
    }
    public LockableList(String identifier) {
        // Pass to the super class
        super();

        // Initialize the variables
        this.initialize(identifier);
    }

    /**
     * Initializes an instance of the object
     *
     * @param identifier Optional identifier for the blocking list (only required if you want it to be static)
     */
    private void initialize(String identifier) {
        // Initialize the reentrant lock
        this.lock = new DittoLock();

        // Set the identifier
        this.identifier = identifier;

        // No owner
        this.owner = null;

        // Only register the instance if we have an identifier
        if (identifier == null) {
            // Unnamed lists cannot be found through getInstance.
            return;
        }

        synchronized (LockableList.class) {
            // If the instances list if invalid then create it
            if (LockableList.instances == null) {
                LockableList.instances = new TreeMap<>();
            }

            // If we already have an instance with the identifier then don't do anything
            if (LockableList.instances.containsKey(identifier) == true) {
                // A duplicate identifier keeps the existing entry, so getInstance never returns
                // this newer list.
                return;
            }

            // Put the instance
            LockableList.instances.put(identifier, this);
        }
    }


    //
    // GETTERS & SETTERS
    //

    // Instance
    public static synchronized LockableList<?> getInstance(String identifier) {
        // If the instances list is invalid then we return null
        if (LockableList.instances == null) {
            return null;
        }

        // If we have an instance container for the identifier then return it
        if (LockableList.instances.containsKey(identifier) == true) {
            // The element type is unknown here, so callers receive a wildcard list.
            return LockableList.instances.get(identifier);
        }

        // No list has been registered under this identifier, or it has already been finalized.
        return null;
    }


    //
    // Releasing
    //

    /**
     * Release the lock
     */
    public void release() {
        // Read once, as the owning thread may clear the field while this runs
        Thread owner = this.owner;

        // If we don't have an owner then just return
        if (owner == null) {
            // No thread has taken the lock through lock(), so there is nothing to release.
            return;
        }

        // If the owner is the current thread then unlock directly
        if (owner == Thread.currentThread()) {
            // If the current thread doesn't hold the lock then log the owner mismatch, then return
            if (this.lock.isHeldByCurrentThread() == false) {
                // The recorded owner is this thread but the lock is not held: log it and change
                // nothing.
                Logger.i(
                        TAG,
                        "Lock owner mismatch (" +
                                Utilities.getIdentifier(owner) + " vs " +
                                Utilities.getIdentifier(Thread.currentThread()) +
                                ")!"
                );
                return;
            }

            // We are going to unlock on the same thread
            Logger.i(TAG, "Releasing on owning thread (" + Utilities.getIdentifier(owner) + ")...");

            // Unlock
            this.lock.unlock();

            // Don't continue
            return;
        }

        //
        // Interrupt the owning thread
        //

        // While the owning thread lives and isn't interrupted then do so
        while (owner.isAlive() && owner.isInterrupted() == false) {
            // Interrupt the owning thread
            Logger.i(TAG, "Interrupting owner (" + Utilities.getIdentifier(owner) + ")...");
            // A ReentrantLock can only be unlocked by the thread that holds it, so another thread
            // interrupts the owner instead. The loop repeats until the owner's interrupted flag
            // reads true, or the owner has ended.
            owner.interrupt();
        }

        // Done
        Logger.i(TAG, "Interrupted owner (" + Utilities.getIdentifier(owner) + ")!");
    }


    //
    // INITIALIZATION & CLEANUP
    //

    /**
     * Lock
     */
    public ReentrantLock getLock() {
        // Locking this directly bypasses the owner tracking and logging done by lock() and
        // unlock().
        return this.lock;
    }


    //
    // CLEANUP
    //

    /**
     * Runs when the blocking list is finalized
     */
    @Override
    public void finalize() throws Throwable {
        // Log that we are finalizing
        Logger.i(TAG, "Finalizing (" + Utilities.getIdentifier(this.identifier) + ")...");

        // If we are the registered instance then remove it, and if it was the last instance, nullify the container
        synchronized (LockableList.class) {
            if (LockableList.instances != null && this.identifier != null && LockableList.instances.get(this.identifier) == this) {
                // Remove the instance
                LockableList.instances.remove(this.identifier);

                // If the instances are the empty then nullify
                if (LockableList.instances.isEmpty() == true) {
                    // Recreated by initialize the next time a named list is built.
                    LockableList.instances = null;
                }
            }
        }

        this.owner = null;

        super.finalize();
    }


    //
    // LOCKS & UNLOCKS
    //

    // Lock
    @Override
    public void lock() {
        // Retries until Utilities.lock returns without throwing; each failure is printed and
        // Utilities.preventThreadLock runs before the next attempt. The owner is recorded only
        // after the lock is held.
        boolean locked = false;     // Whether or not we are locked

        // While we aren't locked then lock
        while (locked == false) {
            try {
                // Log that we are locking
                if (this.identifier != null) {
                    // Lock activity is logged only for named lists.
                    Logger.d(TAG, "Locking (" + this.identifier + ") on thread " + Utilities.getIdentifier(Thread.currentThread()) + "...");
                }

                // Lock
                Utilities.lock(this.lock);

                // Get the owner
                this.owner = Thread.currentThread();

                if (this.identifier != null) {
                    Logger.d(TAG, "Locked (" + this.identifier + ") on thread " + Utilities.getIdentifier(Thread.currentThread()) + "...");
                }

                // We got locked
                locked = true;
            }
            catch(Exception e) {
                // Print the stack trace
                e.printStackTrace();

                // Prevent the lock
                Utilities.preventThreadLock();
            }
        }
    }
    @Deprecated
    @Override
    public void lockInterruptibly() throws InterruptedException {
        // NOT IMPLEMENTED
        Utilities.throwUnimplementedException("DT-LockableList::lockInterruptibly throws InterruptedException");

        // Lock
        this.lock.lockInterruptibly();
    }
    @Deprecated
    @Override
    public boolean tryLock() {
        // NOT IMPLEMENTED
        Utilities.throwUnimplementedException("DT-LockableList::tryLock");

        // Try lock
        return this.lock.tryLock();
    }
    @Deprecated
    @Override
    public boolean tryLock(long duration, @NonNull TimeUnit timeUnit) throws InterruptedException {
        // NOT IMPLEMENTED
        Utilities.throwUnimplementedException("DT-LockableList::tryLock throws InterruptedException");

        // Try lock
        return this.lock.tryLock(duration, timeUnit);
    }
    /**
     * The owner is cleared only when the owning thread unlocks; a call from any other thread
     * leaves it set.
     */
    @Override
    public void unlock() {
        // Log if we have an owner mismatch
        if (this.owner == Thread.currentThread()) {
            // If the current thread doesn't hold the lock then log the owner mismatch, then return
            if (this.lock.isHeldByCurrentThread() == false) {
                Logger.i(
                        TAG,
                        "Lock owner mismatch (" +
                                Utilities.getIdentifier(this.owner) + " vs " +
                                Utilities.getIdentifier(Thread.currentThread()) +
                                ")!"
                );
                // Returning here leaves both the lock and the recorded owner unchanged.
                return;
            }

            // Set the owner to null
            this.owner = null;
        }

        // Create an unlock status holder
        boolean unlocked = false;

        // While we aren't unlocked then
        while (unlocked == false) {
            // Catch errors
            try {
                // Log that we are unlocking
                if (this.identifier != null) {
                    Logger.d(TAG, "Unlocking (" + this.identifier + ") on thread " + Utilities.getIdentifier(Thread.currentThread()) + "...");
                }

                // If we aren't locked then log
                if (this.lock.isLocked() == false) {
                    // The mismatch is only logged; the unlock is still attempted.
                    Logger.i(TAG, "Lock status mismatch!");
                }

                // Unlock
                Utilities.unlock(this.lock);

                // Reached only after Utilities.unlock returned normally; a failure is printed and
                // the unlock retried.
                if (this.identifier != null) {
                    Logger.d(TAG, "Unlocked (" + this.identifier + ") on thread " + Utilities.getIdentifier(Thread.currentThread()) + "...");
                }

                // We got unlocked
                unlocked = true;
            }
            catch(Exception e) {
                // Print a stack trace
                e.printStackTrace();

                // Prevent the thread lock
                Utilities.preventThreadLock();
            }
        }
    }
    @Deprecated
    @NonNull
    @Override
    public Condition newCondition() {
        Utilities.throwUnimplementedException("DT-LockableList::newCondition");
        return this.lock.newCondition();
    }


    //
    // OVERRIDES
    //


    /**
     * !!! toString !!!
     *
     * @return A string representation of the object
     */
    @Override
    public String toString() {
        // If we don't have an identifier then call on the super object's method
        if (this.identifier == null) {
            // Unnamed lists print their elements, as ArrayList does.
            return super.toString();
        }

        // Return our identifier
        return this.identifier;
    }
}
