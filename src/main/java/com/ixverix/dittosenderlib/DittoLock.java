package com.ixverix.dittosenderlib;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The reentrant lock that the application, fragments and lockable lists guard their state with.
 */
public class DittoLock extends ReentrantLock {
}
