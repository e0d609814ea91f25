/*
 * Covers receivers whose QR config carries a password. enter launches the app, scans CONFIG, finds
 * the Password dialog, types the digits and presses its neutral button. One test checks that the
 * right digits connect and that sharing afterwards shows no second dialog. Another checks that two
 * digits give a toast and the room screen again. A third checks that cancelling returns to the
 * room screen, where Connect asks again and no connection is made. Sharing.end runs after each
 * test.
 */
package com.smart.screenshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.RoomConnectionFragment;
import com.ixverix.dittosenderlib.ShareScreenFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCapture.class, ShadowScreenCapture.ShadowProjection.class})
public class PasswordTest {
    // Holds the receiver's address plus a four-digit password, as the JSON text that the scanned
    // code carries.
    static final String CONFIG = "{\"address\": \"127.0.0.1\", \"password\": \"4321\"}";

    @After
    public void endSharing() {
        Sharing.end();
    }

    /** Scans a receiver that wants a password and types the digits into its dialog. */
    static MainActivity enter(String digits) {
        MainActivity activity = Screens.launch();
        QrConnectTest.scan(activity, CONFIG);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Password", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(digits);
        // The neutral button submits the digits, and settle lets the connect work finish before
        // the caller checks anything.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.settle();
        return activity;
    }

    @Test
    public void rightDigitsConnectAndTheShareButtonDoesNotAskAgain() {
        MainActivity activity = enter("4321");
        assertTrue(activity.getActiveFragment() instanceof ShareScreenFragment);
        // The latest dialog after entering is the Password one. It is compared again after sharing
        // to show that no new dialog appeared.
        AlertDialog entered = ShadowAlertDialog.getLatestAlertDialog();

        Sharing.pressShare(activity);
        // Consent is answered with RESULT_OK, so sharing goes ahead.
        Sharing.consent(activity, Activity.RESULT_OK);

        assertSame(entered, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Ditto.getInstance().getDittoWrapper().checkConnection());
    }

    @Test
    public void wrongLengthSaysSoAndShowsTheRoomScreenAgain() {
        MainActivity activity = enter("43");

        // "43" has two digits where four are wanted, so it is rejected with this toast.
        assertEquals("The password is the 4 digits shown on the SMART Board.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
        assertTrue(activity.getActiveFragment().getView().findViewById(R.id.connectButton).isEnabled());
    }

    @Test
    public void cancellingThePasswordShowsTheRoomScreenAgainAndConnectAsksAgain() {
        MainActivity activity = Screens.launch();
        QrConnectTest.scan(activity, CONFIG);
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();

        // cancel goes through the dialog's cancel path instead of one of its buttons.
        cancelled.cancel();
        Screens.settle();

        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
        assertTrue(activity.getActiveFragment().getView().findViewById(R.id.connectButton).isEnabled());
        assertTrue(activity.getActiveFragment().getView().findViewById(R.id.roomCode).isEnabled());

        activity.getActiveFragment().getView().findViewById(R.id.connectButton).performClick();
        Screens.settle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog object shows that a new prompt was built, not the cancelled one
        // reused.
        assertNotSame(cancelled, again);
        assertEquals("Password", shadowOf(again).getTitle().toString());
        // checkConnection returning false shows that cancelling and asking again left no
        // connection open.
        assertFalse(Ditto.getInstance().getDittoWrapper().checkConnection());
    }
}
