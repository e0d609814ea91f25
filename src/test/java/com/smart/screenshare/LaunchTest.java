/*
 * Checks the room-connection screen that MainActivity opens on: the logo drawable, the instruction
 * text, the field hint, an enabled Connect button and a visible QR button. It then draws the
 * window to a PNG through Screens.capture, and native graphics mode makes that drawing produce
 * real pixels.
 */
package com.smart.screenshare;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixverix.dittosenderlib.RoomConnectionFragment;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.ui.ImageDrawable;
import com.ixverix.dittosenderlib.ui.TextEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void opensOnTheRoomConnectionScreen() throws Exception {
        MainActivity activity = Screens.launch();

        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
        View screen = activity.getActiveFragment().getView();
        assertNotNull(((ImageDrawable) screen.findViewById(R.id.dittoLogoRoomConnection)).getDrawable());
        assertEquals("Enter the address shown on the SMART Board to connect.",
                ((TextView) screen.findViewById(R.id.instructionsText)).getText().toString());
        assertEquals("Enter address", ((TextEntry) screen.findViewById(R.id.roomCode)).getHint().toString());
        Button connect = screen.findViewById(R.id.connectButton);
        assertEquals("Connect", connect.getText().toString());
        // isShown also requires every ancestor to be visible, so this checks that the button can
        // be seen, not only that its own visibility flag is set.
        assertTrue(connect.isShown() && connect.isEnabled());
        assertTrue(screen.findViewById(R.id.qr_button).isShown());
        // Writes target/screens/room-connection.png. capture uses at least one pixel per side, so
        // an unmeasured window still gives a bitmap.
        Screens.capture(activity, "room-connection");
    }
}
