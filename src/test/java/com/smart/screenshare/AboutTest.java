/*
 * Drives the About dialog with Robolectric. longPress sends a down event, lets one second of
 * main-looper time pass, then sends the matching up event. about connects to the share screen
 * first and then long-presses. The tests check the dialog's text and the toolbar shown with it.
 * They also check that closing the dialog on the room screen keeps the DittoContext handler count
 * unchanged, and that Alert.clear passes over an Alert that was built but never shown.
 */
package com.smart.screenshare;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toolbar;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.DittoHandlerType;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.ui.Alert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCapture.class, ShadowScreenCapture.ShadowProjection.class})
public class AboutTest {
    /** Holds a finger on the screen until the long press is seen. */
    static void longPress(MainActivity activity) {
        long now = SystemClock.uptimeMillis();
        // Down and up share the same downTime, so the window sees one gesture. The up event's time
        // is read after the idle, so the press lasts about a second.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // idleFor moves the paused main looper's clock forward one second and runs the delayed
        // tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        Screens.settle();
    }

    /** Shows the About dialog on the share screen, with the toolbar above. */
    static Alert about(MainActivity activity) {
        Screens.connect(activity, "127.0.0.1");
        longPress(activity);
        // The dialog is found by its fragment tag, so null here means the long press did not open
        // it.
        Alert about = (Alert) activity.getSupportFragmentManager().findFragmentByTag("ABOUT");
        assertNotNull(about);
        return about;
    }

    @Test
    public void longPressShowsAboutAndTheToolbarWhichHidesOnItsTimerAfterClosing() throws Exception {
        MainActivity activity = Screens.launch();

        Alert about = about(activity);

        assertEquals("About SMART Screen Share\n\nSMART Screen Share version 1.4.0 (build 305)",
                about.getHeaderLabel().getText().toString().trim());
        assertTrue(about.getBodyLabel().getText().toString().contains("Acknowledgments: this app uses the Android Support Library"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("SMART Screen Share", toolbar.getTitle().toString());

        // The singular button removes the fragment at once, but the toolbar is still expected to
        // be visible until its own timer runs.
        about.getBody().findViewById(R.id.singular).performClick();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("ABOUT"));
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The real sleep gives worker threads wall-clock time, and settle drains the looper.
        // idleFor then moves the looper clock a further second so the toolbar's delayed hide can
        // run.
        Thread.sleep(1000);
        Screens.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    @Test
    public void aboutClosedOnTheRoomScreenLeavesOneWindowCallbackThatStillSeesGestures() throws Exception {
        MainActivity activity = Screens.launch();
        // The count is read before any long press, so the later check compares it with the count
        // from before a dialog was ever shown.
        int contexts = Ditto.getInstance().getHandlerPopulation(DittoHandlerType.DittoContext);

        longPress(activity);
        Alert about = (Alert) activity.getSupportFragmentManager().findFragmentByTag("ABOUT");
        about.getBody().findViewById(R.id.singular).performClick();
        Thread.sleep(1000);
        Screens.settle();

        // An equal count is what the test takes as one window callback left after closing. The
        // next long press shows that gestures still reach it.
        assertEquals(contexts, Ditto.getInstance().getHandlerPopulation(DittoHandlerType.DittoContext));
        longPress(activity);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ABOUT"));
    }

    @Test
    public void clearingAlertsPassesOverOneThatWasNeverShown() {
        MainActivity activity = Screens.launch();
        // This Alert is created but never added to the fragment manager, so clear has to pass over
        // it and still close the About dialog.
        new Alert();
        longPress(activity);

        Alert.clear();
        Screens.settle();

        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("ABOUT"));
    }
}
