/*
 * Robolectric tests of the share screen, run on the screen-capture shadows. The first test scans a
 * QR code naming a room, then checks the room-name dialog and the Need help link. It then connects
 * again by address alone and checks the toast that replaces the link. The second test starts
 * sharing, then drives screen-off and screen-on broadcasts together with the default display's
 * state. The @After hook ends any service a test left running, so no capture thread outlives the
 * test.
 */
package com.smart.screenshare;

import android.content.Intent;
import android.net.Uri;
import android.view.Display;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.DittoService;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.ShareScreenFragment;
import com.ixverix.dittosenderlib.ui.Alert;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCapture.class, ShadowScreenCapture.ShadowProjection.class})
public class ShareScreenTest {
    @After
    public void endSharing() {
        Sharing.end();
    }

    @Test
    public void roomNameShowsTheLabelsAndNeedHelpOpensTheHelpAddressOrSaysWhom() {
        MainActivity activity = Screens.launch();
        QrConnectTest.scan(activity, "{\"address\": \"127.0.0.1\", \"name\": \"Room 12\", \"help\": \"https://help.test/share\"}");

        // Tapping the room name opens an Alert tagged ROOM_NAME whose body lists the name and
        // address the QR code carried.
        activity.getActiveFragment().getView().findViewById(R.id.roomNameLayout).performClick();
        Screens.settle();
        Alert labels = (Alert) activity.getSupportFragmentManager().findFragmentByTag("ROOM_NAME");
        assertEquals("Name: Room 12\nAddress: 127.0.0.1", labels.getBodyLabel().getText().toString().trim());

        activity.getActiveFragment().getView().findViewById(R.id.needHelpLinearLayout).performClick();
        // The QR payload's help field becomes an ACTION_VIEW intent on that URL.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("https://help.test/share"), help.getData());

        // Going back and connecting by address gives a room with no help address, so Need help
        // shows a toast instead; the expected text keeps its trailing space.
        activity.onBackPressed();
        Screens.settle();
        Screens.connect(activity, "127.0.0.1");
        activity.getActiveFragment().getView().findViewById(R.id.needHelpLinearLayout).performClick();
        Screens.settle();
        assertEquals("SMART Screen Share: ask whoever set up this receiver for help. ", ShadowToast.getTextOfLatestToast());
    }

    // Sets the default display's state before sending the broadcast, so the display and the
    // broadcast agree for whatever handles it; settle then runs what the broadcast posted.
    static void screen(MainActivity activity, int state, String action) {
        shadowOf(activity.getSystemService(android.view.WindowManager.class).getDefaultDisplay()).setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        Screens.settle();
    }

    @Test
    public void screenOffWhileSharingDisconnectsAfterItsTimeAndScreenOnBeforeKeepsSharing() throws Exception {
        MainActivity activity = Screens.launch();
        ServiceController<DittoService> service = ShareTest.share(activity);

        screen(activity, Display.STATE_OFF, Intent.ACTION_SCREEN_OFF);
        screen(activity, Display.STATE_ON, Intent.ACTION_SCREEN_ON);
        // Sleeps 6.5 s of wall time with the screen back on; because screen-on came first, the
        // connection must still be up.
        Thread.sleep(6500);
        Screens.settle();
        assertTrue(Ditto.getInstance().getDittoWrapper().checkConnection());
        assertEquals("Sharing screen", ShareTest.status(activity));

        screen(activity, Display.STATE_OFF, Intent.ACTION_SCREEN_OFF);
        Thread.sleep(6500);
        // The disconnect runs on Ditto's runner and posts the share screen's update when it ends.
        for (int i = 0; i < 20 && "Sharing screen".equals(ShareTest.status(activity)); i++) {
            // The loop is capped at 20 settles, so an update that never arrives fails the asserts
            // below instead of looping forever.
            Screens.settle();
        }
        assertFalse(Ditto.getInstance().getDittoWrapper().checkConnection());
        // The disconnect also stops DittoService and returns to the share screen.
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        assertTrue(activity.getActiveFragment() instanceof ShareScreenFragment);
        assertEquals("Share screen", ShareTest.status(activity));
    }
}
