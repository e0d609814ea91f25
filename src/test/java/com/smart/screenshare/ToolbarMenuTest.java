/*
 * Robolectric tests of the toolbar menu on the share screen. toolbar launches the activity and
 * closes the About dialog that AboutTest's helper opens, which leaves the toolbar shown. One test
 * gathers reports: it grants storage under request code 7, then checks the report file named by
 * the ID in the completion dialog and the ID copied to the clipboard. The other test opens and
 * closes the overflow menu around Close and checks that the toolbar hides without waiting for its
 * timer. It then checks that View reports answers with a not-allowed dialog.
 */
package com.smart.screenshare;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Menu;
import android.view.Window;
import android.widget.Toolbar;

import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.ui.Alert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowScreenCapture.class, ShadowScreenCapture.ShadowProjection.class})
public class ToolbarMenuTest {
    /** Shows the toolbar on the share screen, as a long press does, and closes the About dialog. */
    static MainActivity toolbar() {
        MainActivity activity = Screens.launch();
        AboutTest.about(activity).getBody().findViewById(R.id.singular).performClick();
        return activity;
    }

    @Test
    public void gatheringReportsAsksForStorageWritesTheReportAndCopiesItsId() throws Exception {
        MainActivity activity = toolbar();

        shadowOf(activity).clickMenuItem(R.id.start_gathering_reports);
        // The item asks for storage with request code 7; the test grants the permission and
        // delivers the result to the activity itself.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(7, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Screens.settle();
        // Reports go into a Smart folder under the external storage root.
        File folder = new File(Environment.getExternalStorageDirectory(), "Smart");
        assertTrue(folder.isDirectory());
        assertEquals("Started gathering reports", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.stop_gathering_reports);
        Screens.settle();
        Alert done = (Alert) activity.getSupportFragmentManager().findFragmentByTag("GATHERING_REPORTS_COMPLETION_SUCCESS");
        // The body is the prompt followed by the ID, so removing the prompt leaves the ID; for
        // example, ID abc means the file report-abc.txt, whose first line is "report abc".
        String id = done.getBodyLabel().getText().toString().trim().replace("Give this report ID to support: ", "");
        File report = new File(folder, "report-" + id + ".txt");
        assertTrue(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8).startsWith("report " + id + "\n"));

        // The completion dialog's negative button copies the ID and shows a toast.
        done.getBody().findViewById(R.id.negative).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Report ID copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeHidesTheToolbarAtOnceAndViewReportsIsNotAllowed() throws Exception {
        // The toolbar hides once on its own timer first, then shows again for the menu.
        MainActivity activity = toolbar();
        // Settles up to 80 times, until the action bar is null; the cap stops a timer that never
        // fires from hanging the test.
        for (int i = 0; i < 80 && activity.getActionBar() != null; i++) {
            Screens.settle();
        }
        // A long press, followed by closing About, shows the toolbar again in the same way
        // toolbar() did.
        AboutTest.longPress(activity);
        ((Alert) activity.getSupportFragmentManager().findFragmentByTag("ABOUT")).getBody().findViewById(R.id.singular).performClick();

        // The system opens the overflow menu, which stops the toolbar's timer, and closes it after
        // the tap on Close; the toolbar then hides at once, without waiting for a timer.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuVisibilityChanged(true);
        // While the menu is open, the toolbar stays shown.
        assertNotNull(activity.getActionBar());
        shadowOf(activity).clickMenuItem(R.id.close_toolbar);
        activity.onMenuVisibilityChanged(false);
        // Polls 16 times at 25 ms of wall time, about 400 ms in all, running main-looper tasks
        // each time; the action bar must go within that window.
        for (int i = 0; i < 16 && activity.getActionBar() != null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(activity.getActionBar());
        // A further second of main-looper time must leave the toolbar view GONE, not just the
        // action bar null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.view_reports);
        Screens.settle();
        Alert disallowed = (Alert) activity.getSupportFragmentManager().findFragmentByTag("REPORT_GRAPH_DISALLOW");
        assertEquals("Viewing reports is not allowed in this build.", disallowed.getBodyLabel().getText().toString().trim());
    }
}
