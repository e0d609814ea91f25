/*
 * Robolectric shadows that let tests get a MediaProjection from MediaProjectionManager without the
 * system service. getMediaProjection builds the projection on a proxy of the system binder
 * interface. The projection's createVirtualDisplay hands the request to the app's DisplayManager
 * and counts each call in the shared static virtualDisplays, which tests reset and then check.
 * registerCallback and stop do nothing, so callbacks given to the projection are dropped.
 */
package com.smart.screenshare;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * Test shadow: the system's screen capture, which Robolectric lacks. A granted consent gives a
 * MediaProjection whose virtual display is an ordinary one of the display manager.
 */
@Implements(MediaProjectionManager.class)
public class ShadowScreenCapture {
    /**
     * Counts createVirtualDisplay calls across all projections; nothing here resets it, so a test
     * that checks it sets it to 0 first.
     */
    static int virtualDisplays;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    // Each call on the proxy answers with a default for its return type: true for
                    // boolean, 0 for int, and null for objects and void.
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        return new MediaProjection(RuntimeEnvironment.getApplication(), system);
    }

    /** The projection's display, made by the display manager. */
    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            virtualDisplays++;
            DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
            // DisplayManager takes the surface before the flags, the reverse of the projection
            // method's order.
            return displays.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
        }

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected void stop() {
        }
    }
}
