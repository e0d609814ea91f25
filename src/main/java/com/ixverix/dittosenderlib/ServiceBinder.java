/*
 * Contract for recording and reporting whether a service is bound.
 */
package com.ixverix.dittosenderlib;

public interface ServiceBinder {

    void setIsServiceBound(boolean isServiceBound);
    boolean getIsServiceBound();

}
