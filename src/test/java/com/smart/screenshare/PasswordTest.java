package com.smart.screenshare;

import android.app.AlertDialog;
import android.widget.EditText;

import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.RoomConnectionFragment;
import com.ixverix.dittosenderlib.ShareScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    static final String CONFIG = "{\"address\": \"127.0.0.1\", \"password\": \"4321\"}";

    /** Scans a receiver that wants a password and types the digits into its dialog. */
    static MainActivity enter(String digits) {
        MainActivity activity = Screens.launch();
        QrConnectTest.scan(activity, CONFIG);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Password", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(digits);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.settle();
        return activity;
    }

    @Test
    public void rightDigitsConnect() {
        MainActivity activity = enter("4321");

        assertTrue(activity.getActiveFragment() instanceof ShareScreenFragment);
    }

    @Test
    public void wrongLengthSaysSoAndShowsTheRoomScreenAgain() {
        MainActivity activity = enter("43");

        assertEquals("The password is the 4 digits shown on the SMART Board.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
        assertTrue(activity.getActiveFragment().getView().findViewById(R.id.connectButton).isEnabled());
    }

    @Test
    public void cancellingThePasswordShowsTheRoomScreenAgain() {
        MainActivity activity = Screens.launch();
        QrConnectTest.scan(activity, CONFIG);

        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Screens.settle();

        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
        assertTrue(activity.getActiveFragment().getView().findViewById(R.id.connectButton).isEnabled());
        assertTrue(activity.getActiveFragment().getView().findViewById(R.id.roomCode).isEnabled());
    }
}
