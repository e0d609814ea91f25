/*
 * Calls DittoWrapper's event methods by name and checks what each event leaves on screen.
 * fromReceiver invokes the named method with any typed arguments and then settles. alert fetches
 * an Alert by fragment tag and fails with that tag when it is missing. A receiver stop, a
 * disconnect or a frame buffer error during sharing must stop a service and return to the room
 * screen. The other events raise an update, invalid-receiver or cache-limit alert, or a toast.
 * Sharing.end runs after each test.
 */
package com.smart.screenshare;

import com.ixverix.dittosenderlib.DirectConnectError;
import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.DittoWrapper;
import com.ixverix.dittosenderlib.RoomConnectionFragment;
import com.ixverix.dittosenderlib.RoomError;
import com.ixverix.dittosenderlib.ui.Alert;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receiver's events, which the test sends as the native core would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCapture.class, ShadowScreenCapture.ShadowProjection.class})
public class ReceiverEventsTest {
    @After
    public void endSharing() {
        Sharing.end();
    }

    static DittoWrapper wrapper() {
        return Ditto.getInstance().getDittoWrapper();
    }

    static void fromReceiver(String event, ClassParameter<?>... arguments) {
        // ReflectionHelpers reaches the event methods whatever their visibility. Each
        // ClassParameter gives its argument's declared type, so the matching method signature is
        // found.
        ReflectionHelpers.callInstanceMethod(wrapper(), event, arguments);
        Screens.settle();
    }

    static Alert alert(MainActivity activity, String tag) {
        Alert alert = (Alert) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is used as the failure message, so a missing alert names the one that was
        // expected.
        assertNotNull(tag, alert);
        return alert;
    }

    static String body(Alert alert) {
        // Leading and trailing whitespace around the body text is trimmed before it is compared.
        return alert.getBodyLabel().getText().toString().trim();
    }

    static void assertSharingEndedOnTheRoomScreen(MainActivity activity) {
        // getNextStoppedService returns the next service stop that Robolectric recorded, so a
        // non-null value means a service was stopped.
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
    }

    @Test
    public void receiverStoppingTheShareShowsItsAlertAndTheRoomScreen() {
        MainActivity activity = Screens.launch();
        ShareTest.share(activity);

        fromReceiver("didStop");

        assertEquals("The SMART Board stopped your screen sharing.", body(alert(activity, "RECEIVER_STOP")));
        assertSharingEndedOnTheRoomScreen(activity);
    }

    @Test
    public void unexpectedDisconnectShowsItsAlertStopsTheServiceAndShowsTheRoomScreen() {
        MainActivity activity = Screens.launch();
        ShareTest.share(activity);

        fromReceiver("didDisconnect");

        assertEquals("The connection to the receiver was lost.", body(alert(activity, "RECEIVER_DISCONNECT")));
        assertSharingEndedOnTheRoomScreen(activity);
    }

    @Test
    public void updateRequirementNamesTheSideThatIsBehind() {
        MainActivity activity = Screens.launch();

        // The receiver is newer only in the last number of its DT-SSP version.
        fromReceiver("updateRequirement", ClassParameter.from(String.class, "2.1.0"), ClassParameter.from(String.class, "2.1.1"),
                ClassParameter.from(String.class, "1.3.0"), ClassParameter.from(String.class, "1.3.0"));
        // Only the second argument differs between the two calls, 2.1.1 here and 2.0.0 below. That
        // value alone decides which side the UPDATE alert names.
        assertEquals("This app needs an update to connect.", body(alert(activity, "UPDATE")));
        // Dismissing and settling removes the first UPDATE alert, so the next lookup by that tag
        // finds the second one.
        alert(activity, "UPDATE").dismiss();
        Screens.settle();

        // The receiver is older than the minimum this app accepts.
        fromReceiver("updateRequirement", ClassParameter.from(String.class, "2.1.0"), ClassParameter.from(String.class, "2.0.0"),
                ClassParameter.from(String.class, "1.3.0"), ClassParameter.from(String.class, "1.3.0"));
        assertEquals("The receiver needs an update to connect.", body(alert(activity, "UPDATE")));
    }

    @Test
    public void failedNegotiationSaysSo() {
        Screens.launch();

        // Only the toast text is checked here, so no share is set up first.
        fromReceiver("failsSSPNegotiation", ClassParameter.from(DirectConnectError.class, DirectConnectError.FAILS_SSP_NEGOTIATION));

        assertEquals("Negotiation Failure", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void frameCacheLimitStopsSharingAndTheRoomScreenShowsItsAlert() {
        MainActivity activity = Screens.launch();
        ShareTest.share(activity);

        // A frame buffer error during sharing is expected to end the share and report it with a
        // toast.
        fromReceiver("cacheLimitError", ClassParameter.from(DirectConnectError.class, DirectConnectError.FRAME_BUFFER_ERROR));
        assertEquals("Sharing stopped: the receiver could not keep up.", ShadowToast.getTextOfLatestToast());
        assertSharingEndedOnTheRoomScreen(activity);

        // The second error arrives after sharing has already ended, on the room screen, and is
        // expected to give the CACHE_LIMIT_ERROR alert instead of a toast.
        fromReceiver("cacheLimitError", ClassParameter.from(DirectConnectError.class, DirectConnectError.CACHE_LIMIT_ERROR));
        assertEquals("The receiver could not keep up with the shared screen.", body(alert(activity, "CACHE_LIMIT_ERROR")));
    }

    @Test
    public void unsupportedReceiverConfigShowsTheInvalidReceiverAlert() {
        MainActivity activity = Screens.launch();

        // The config reply carries the address together with UNSUPPORTED_RECEIVER, which must
        // raise an alert with its own header as well as its body.
        fromReceiver("gotConfigForRoomCode", ClassParameter.from(String.class, "127.0.0.1"),
                ClassParameter.from(RoomError.class, RoomError.UNSUPPORTED_RECEIVER));

        Alert alert = alert(activity, "UNSUPPORTED_RECEIVER");
        assertEquals("Invalid receiver", alert.getHeaderLabel().getText().toString().trim());
        assertEquals("This receiver cannot be used with SMART Screen Share.", body(alert));
    }
}
