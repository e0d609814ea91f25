/*
 * Callbacks for a component that is told when handlers or threads are gained or lost, or fail to
 * register or unregister. It also extends DittoHandler, KillerListener and java.util.concurrent's
 * Lock, so implementers must supply the locking methods as well.
 */
package com.ixverix.dittosenderlib;

import android.support.annotation.NonNull;

import java.util.concurrent.locks.Lock;

public interface DittoListener extends DittoHandler, KillerListener, Lock {

    void onLostHandler(@NonNull DittoHandler handler);
    void onGainedHandler(@NonNull DittoHandler handler);

    void onHandlerRegistrationFailure(@NonNull DittoHandler handler);
    void onHandlerUnregistrationFailure(@NonNull DittoHandler handler);

    void onLostThread(@NonNull DittoThread thread);
    void onGainedThread(@NonNull DittoThread thread);

    void onThreadRegistrationFailure(@NonNull DittoThread thread);
    void onThreadUnregistrationFailure(@NonNull DittoThread thread);

}
