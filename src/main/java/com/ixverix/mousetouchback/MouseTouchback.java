package com.ixverix.mousetouchback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Touchback service, run in its own "touchback" process, where DittoApplication makes a
 * DittoTouchback instead of a wrapper. DittoWrapper starts it when touchback starts and stops it
 * when touchback stops; touchback is off in this build.
 */
public class MouseTouchback extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
