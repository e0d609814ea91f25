/*
 * Simulates network changes through Robolectric's ConnectivityManager shadow. In the foreground,
 * Screens.wifiDown clears Wi-Fi and calls onLost on each registered callback, and the test expects
 * the Network Error dialog, the room screen and an empty endpoint address. With the activity
 * paused during sharing, it expects a stopped service and no dialog. A third test reports Ethernet
 * through onAvailable and expects the share screen to stay. Sharing.end runs after each test.
 */
package com.smart.screenshare;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.RoomConnectionFragment;
import com.ixverix.dittosenderlib.ShareScreenFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCapture.class, ShadowScreenCapture.ShadowProjection.class})
public class NetworkTest {
    @After
    public void endSharing() {
        Sharing.end();
    }

    @Test
    public void losingWifiForgetsTheRoomShowsTheNetworkErrorAndTheRoomScreen() {
        MainActivity activity = Screens.launch();
        Screens.connect(activity, "127.0.0.1");
        assertTrue(activity.getActiveFragment() instanceof ShareScreenFragment);

        // wifiDown settles before it returns, so the dialog and the screen change are already in
        // place for the checks below.
        Screens.wifiDown();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Network Error", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("SMART Screen Share needs a Wi-Fi or Ethernet network.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
        assertEquals("", Ditto.getInstance().getDittoWrapper().getEndpointAddress());
    }

    @Test
    public void losingWifiInTheBackgroundStopsSharingInstead() {
        MainActivity activity = Screens.launch();
        ShareTest.share(activity);
        // Pausing through the controller saved by Screens.launch puts the activity in the
        // background before the loss is reported.
        Screens.launched.pause();

        Screens.wifiDown();

        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        // Null means no dialog was created during this test, which is the background behaviour
        // being checked.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ethernetCountsAsANetworkToo() {
        MainActivity activity = Screens.launch();
        Screens.connect(activity, "127.0.0.1");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        // A new capabilities object with only the Ethernet transport replaces the Wi-Fi one that
        // Screens.launch set on the same active network.
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(connectivity).setNetworkCapabilities(network, ethernet);

        // Each registered callback is told the network is available, the same way wifiDown tells
        // them it was lost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        Screens.settle();

        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.getActiveFragment() instanceof ShareScreenFragment);
    }
}
