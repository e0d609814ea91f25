/*
 * Robolectric tests of starting and stopping DittoService from the share screen, run on the
 * screen-capture shadows. Other tests reuse the helpers here. share connects, starts the service
 * through Sharing and grants consent. status reads the share label, and tap sends a touch to the
 * window. The tests cover the foreground notification and its Stop action, the Sharing button, and
 * back with its Disconnect dialog. Each stop is followed by Sharing.stopped, which plays the
 * system ending the service, and @After ends any service still started.
 */
package com.smart.screenshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.DittoService;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.RoomConnectionFragment;
import com.ixverix.dittosenderlib.ShareScreenFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCapture.class, ShadowScreenCapture.ShadowProjection.class})
public class ShareTest {
    @After
    public void endSharing() {
        Sharing.end();
    }

    static String status(MainActivity activity) {
        // Reads the label of whichever fragment is active, so it only works while that fragment's
        // view has a shareScreenTextView.
        return ((TextView) activity.getActiveFragment().getView().findViewById(R.id.shareScreenTextView)).getText().toString();
    }

    /** Connects by address, presses share and grants the capture consent. */
    static ServiceController<DittoService> share(MainActivity activity) {
        // The order matters: pressShare needs a connected room, and consent answers the capture
        // request left pending once the service started.
        Screens.connect(activity, "127.0.0.1");
        ServiceController<DittoService> service = Sharing.pressShare(activity);
        Sharing.consent(activity, Activity.RESULT_OK);
        return service;
    }

    static void tap(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // Sends a down, then an up 50 ms later, both at (100, 100), through the window callback,
        // so the activity's own touch dispatch sees a tap rather than a click on one view.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        Screens.settle();
    }

    @Test
    public void shareButtonStartsTheServiceCapturesAndShowsSharing() {
        // The counter is static and shared across tests, so it is reset before this test counts
        // its displays.
        ShadowScreenCapture.virtualDisplays = 0;
        MainActivity activity = Screens.launch();
        Screens.connect(activity, "127.0.0.1");

        ServiceController<DittoService> service = Sharing.pressShare(activity);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("SMART Screen Share", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title.toString());
        // The connection is already up before consent; granting consent then starts the capture,
        // which makes exactly one virtual display.
        assertTrue(Ditto.getInstance().getDittoWrapper().checkConnection());
        Sharing.consent(activity, Activity.RESULT_OK);
        assertEquals(1, ShadowScreenCapture.virtualDisplays);
        assertEquals("Sharing screen", status(activity));
        assertTrue(activity.getActiveFragment().getView().findViewById(R.id.screenShareButtonSharing).isShown());

        // A tap on the screen while sharing makes the capture log Force Key Frame under
        // DT-Capture.
        tap(activity);
        assertTrue(ShadowLog.getLogsForTag("DT-Capture").stream().anyMatch(log -> log.msg.equals("Force Key Frame")));
    }

    @Test
    public void sharingButtonStopsTheServiceAndShowsTheShareButtonAgain() {
        MainActivity activity = Screens.launch();
        ServiceController<DittoService> service = share(activity);

        activity.getActiveFragment().getView().findViewById(R.id.screenShareButtonSharing).performClick();
        // Clicking Sharing asks to stop DittoService; the test then plays the system ending it
        // before checking the UI.
        assertEquals(DittoService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        Sharing.stopped(activity, service);

        assertTrue(activity.getActiveFragment() instanceof ShareScreenFragment);
        assertEquals("Share screen", status(activity));
        assertTrue(activity.getActiveFragment().getView().findViewById(R.id.screenShareButton).isShown());
        assertFalse(Ditto.getInstance().getDittoWrapper().checkConnection());
    }

    @Test
    public void notificationStopEndsSharingAndTheActivityAndTheNextStartOpensTheRoomScreen() throws Exception {
        MainActivity activity = Screens.launch();
        ServiceController<DittoService> service = share(activity);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();

        // The notification's content intent reopens MainActivity, and actions[0] is the Stop
        // action, sent as a PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        notification.actions[0].actionIntent.send();
        Screens.settle();

        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        // Stop both stops the service and finishes the activity.
        assertTrue(activity.isFinishing());

        Sharing.stopped(activity, service);
        // The old activity is destroyed before a fresh launch, which must open on the room screen
        // because sharing has ended.
        Screens.launched.pause().stop().destroy();
        assertTrue(Screens.launch().getActiveFragment() instanceof RoomConnectionFragment);
    }

    @Test
    public void backWhileSharingAsksToDisconnectAndYesReturnsToTheRoomScreen() {
        MainActivity activity = Screens.launch();
        ServiceController<DittoService> service = share(activity);

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect", shadowOf(dialog).getTitle().toString());
        // The positive button is the yes answer to Disconnect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        Sharing.stopped(activity, service);

        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
    }
}
