package com.smart.screenshare;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixverix.dittosenderlib.DittoService;
import com.ixverix.dittosenderlib.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: plays the system's part when the share screen starts and stops DittoService. */
public final class Sharing {
    private Sharing() {
    }

    /** The service the last press of share started, until the system ends it. */
    static ServiceController<DittoService> started;

    /** The system's list of running services, as ActivityManager reports it. */
    static void running(Activity activity, boolean foreground) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (foreground) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(activity, DittoService.class);
            info.foreground = true;
            services.add(info);
        }
        shadowOf(manager).setServices(services);
    }

    /**
     * Presses the share button, then starts and binds the service the activity asked for, as the
     * system does; returns the running service.
     */
    static ServiceController<DittoService> pressShare(MainActivity activity) {
        Intent intent = new Intent(activity, DittoService.class);
        ServiceController<DittoService> service = Robolectric.buildService(DittoService.class, intent);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        activity.getActiveFragment().getView().findViewById(R.id.screenShareButton).performClick();
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
        service.create();
        running(activity, shadowOf(service.get()).getLastForegroundNotification() != null);
        service.startCommand(0, 1);
        Screens.settle();
        started = service;
        return service;
    }

    /** Answers the screen-capture consent the capture asked for (request code 6). */
    static void consent(MainActivity activity, int resultCode) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(6, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent());
        Screens.settle();
    }

    /** The system ends the stopped service and no longer lists it as running. */
    static void stopped(Activity activity, ServiceController<DittoService> service) {
        running(activity, false);
        service.destroy();
        Screens.settle();
        started = null;
    }

    /**
     * Ends a service a test left running, as the system does when the app goes away, so that no
     * capture thread is left to race the app's own teardown.
     */
    static void end() {
        if (started != null) {
            stopped(Screens.launched.get(), started);
        }
    }
}
