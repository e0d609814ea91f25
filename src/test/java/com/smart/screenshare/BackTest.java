/*
 * Checks the back button in two steps, starting after a password of the wrong length has left a
 * receiver's address in the field. The first press clears the field and the wrapper's endpoint
 * address but keeps the room screen, and the second press finishes the activity.
 */
package com.smart.screenshare;

import android.widget.EditText;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.RoomConnectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Test
    public void backClearsTheFieldAndForgetsTheConfigThenFinishes() {
        // A receiver's config is kept and its address is in the field after a password of the
        // wrong length.
        MainActivity activity = PasswordTest.enter("43");
        // The field is fetched before the first back press so that the same view can be checked
        // after it.
        EditText field = activity.getActiveFragment().getView().findViewById(R.id.roomCode);
        assertEquals("127.0.0.1", field.getText().toString());
        assertEquals("127.0.0.1", Ditto.getInstance().getDittoWrapper().getEndpointAddress());

        activity.onBackPressed();
        Screens.settle();

        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
        assertEquals("", field.getText().toString());
        assertEquals("", Ditto.getInstance().getDittoWrapper().getEndpointAddress());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        Screens.settle();

        assertTrue(activity.isFinishing());
    }
}
