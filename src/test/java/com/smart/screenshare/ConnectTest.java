/*
 * Covers typing an address on the room screen. A well-formed IPv4 address opens the share screen,
 * which shows the organization and uses the address as the room name. A malformed address shows
 * the BAD_IP_ADDRESS alert and leaves the room screen with its field and Connect button enabled.
 */
package com.smart.screenshare;

import android.view.View;
import android.widget.TextView;

import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.RoomConnectionFragment;
import com.ixverix.dittosenderlib.ShareScreenFragment;
import com.ixverix.dittosenderlib.ui.Alert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void typedAddressConnectsAndOpensTheShareScreen() {
        MainActivity activity = Screens.launch();

        Screens.connect(activity, "127.0.0.1");

        assertTrue(activity.getActiveFragment() instanceof ShareScreenFragment);
        View screen = activity.getActiveFragment().getView();
        assertEquals("SMART Technologies", ((TextView) screen.findViewById(R.id.organizationTextView)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) screen.findViewById(R.id.roomNameTextView)).getText().toString());
    }

    @Test
    public void malformedAddressShowsTheConnectTermErrorAndKeepsTheScreenUsable() {
        MainActivity activity = Screens.launch();

        // 300.1.2 has three dotted parts instead of four, and 300 is above the 255 that one IPv4
        // part can hold.
        Screens.connect(activity, "300.1.2");

        Alert alert = (Alert) activity.getSupportFragmentManager().findFragmentByTag("BAD_IP_ADDRESS");
        assertNotNull(alert);
        assertEquals("The receiver address is not valid. Check it and try again.",
                alert.getBodyLabel().getText().toString().trim());
        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
        View screen = activity.getActiveFragment().getView();
        // Both controls must still be enabled after the error, so the user can correct the address
        // and try again without leaving the screen.
        assertTrue(screen.findViewById(R.id.connectButton).isEnabled());
        assertTrue(screen.findViewById(R.id.roomCode).isEnabled());
    }
}
