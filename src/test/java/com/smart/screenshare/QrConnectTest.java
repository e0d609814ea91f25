/*
 * Drives the QR button from end to end. pressQr clicks it and returns the scanner launch recorded
 * under request code 4. scan builds BarcodeReader from that intent, feeds it a detected barcode,
 * and hands its result back through answer, which also checks that the scanner finished and that
 * its result carries no file descriptors. With the manufacturer set to HUAWEI, the launch targets
 * HuaweiBarcodeReader, which in turn starts the scan-kit CommonActivity for a result. The tests
 * cover a good config, a config-less URL that raises BAD_QR_CODE, and non-QR or permission-denied
 * scans that end quietly with no address set.
 */
package com.smart.screenshare;

import android.app.Activity;
import android.graphics.Point;
import android.widget.TextView;

import com.example.scankitdemo.CommonActivity;
import com.google.android.gms.vision.barcode.Barcode;
import com.huawei.hms.ml.scan.HmsScan;
import com.ixverix.dittobarcodes.BarcodeReader;
import com.ixverix.dittobarcodes.HuaweiBarcodeReader;
import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.RoomConnectionFragment;
import com.ixverix.dittosenderlib.ShareScreenFragment;
import com.ixverix.dittosenderlib.ui.Alert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrConnectTest {
    /**
     * A receiver config with an address and a display name; the share screen shows the name as the
     * room name.
     */
    static final String CONFIG = "{\"address\": \"127.0.0.1\", \"name\": \"Room 13\"}";

    /** A barcode as the detector reports it. */
    static Barcode barcode(int format, String text) {
        Barcode barcode = new Barcode();
        barcode.format = format;
        barcode.rawValue = text;
        // The four corners of an 8 by 8 square at the origin give the barcode a non-empty bounding
        // box, like one a detector would report.
        barcode.cornerPoints = new Point[] {new Point(0, 0), new Point(8, 0), new Point(8, 8), new Point(0, 8)};
        return barcode;
    }

    /** Presses the QR button and returns the scanner launch it asked for. */
    static ShadowActivity.IntentForResult pressQr(MainActivity activity) {
        activity.getActiveFragment().getView().findViewById(R.id.qr_button).performClick();
        ShadowActivity.IntentForResult launch = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is expected under request code 4. answer passes the same launch intent back
        // with the result, so Robolectric can match it to this request.
        assertEquals(4, launch.requestCode);
        return launch;
    }

    /** Hands the finished scanner's answer back to the activity that launched it. */
    static void answer(MainActivity activity, ShadowActivity.IntentForResult launch, Activity scanner) {
        assertTrue(scanner.isFinishing());
        // An intent that claims file descriptors is refused when the scanner finishes.
        assertFalse(shadowOf(scanner).getResultIntent() != null && shadowOf(scanner).getResultIntent().hasFileDescriptors());
        // The scanner's own result code and intent are delivered to MainActivity as an activity
        // result, and settle lets the connect that follows finish.
        shadowOf(activity).receiveResult(launch.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Screens.settle();
    }

    /** Scans the text with BarcodeReader, playing the camera's part, and answers the activity. */
    static void scan(MainActivity activity, String text) {
        ShadowActivity.IntentForResult launch = pressQr(activity);
        assertEquals(BarcodeReader.class.getName(), launch.intent.getComponent().getClassName());
        // setup takes the reader through create, start and resume before the barcode is fed in.
        BarcodeReader reader = Robolectric.buildActivity(BarcodeReader.class, launch.intent).setup().get();
        reader.onBarcodeFound(barcode(Barcode.QR_CODE, text));
        // Settling lets the reader act on the barcode and finish before answer checks isFinishing.
        Screens.settle();
        answer(activity, launch, reader);
    }

    @Test
    public void scannedCodeConnectsAndOpensTheShareScreen() {
        MainActivity activity = Screens.launch();

        scan(activity, CONFIG);

        assertTrue(activity.getActiveFragment() instanceof ShareScreenFragment);
        assertEquals("Room 13", ((TextView) activity.getActiveFragment().getView().findViewById(R.id.roomNameTextView)).getText().toString());
    }

    @Test
    public void huaweiDeviceScansWithScanKit() {
        // The manufacturer is set before launch so that the QR button picks HuaweiBarcodeReader.
        ShadowBuild.setManufacturer("HUAWEI");
        MainActivity activity = Screens.launch();

        ShadowActivity.IntentForResult launch = pressQr(activity);
        assertEquals(HuaweiBarcodeReader.class.getName(), launch.intent.getComponent().getClassName());
        // CAMERA is granted before the reader is set up, and setup is then expected to start the
        // scan-kit activity read on the next line.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        HuaweiBarcodeReader reader = Robolectric.buildActivity(HuaweiBarcodeReader.class, launch.intent).setup().get();
        ShadowActivity.IntentForResult scanKit = shadowOf(reader).getNextStartedActivityForResult();
        CommonActivity camera = Robolectric.buildActivity(CommonActivity.class, scanKit.intent).setup().get();
        // The scanned text is the same CONFIG JSON that the BarcodeReader test uses.
        camera.onScanned(new HmsScan(CONFIG));
        // The scan-kit result goes back to the reader first. The reader then finishes, and its own
        // result is passed on to MainActivity by answer.
        shadowOf(reader).receiveResult(scanKit.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        answer(activity, launch, reader);

        assertTrue(activity.getActiveFragment() instanceof ShareScreenFragment);
    }

    @Test
    public void codeWithoutReceiverConfigShowsTheQrError() {
        MainActivity activity = Screens.launch();

        // This text is not a receiver config, so the app is expected to show BAD_QR_CODE and stay
        // on the room screen.
        scan(activity, "https://example.com/not-a-receiver");

        Alert alert = (Alert) activity.getSupportFragmentManager().findFragmentByTag("BAD_QR_CODE");
        assertNotNull(alert);
        assertEquals("This QR code does not hold a receiver's connection details.", alert.getBodyLabel().getText().toString().trim());
        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
    }

    @Test
    public void scansWithoutAQrCodeAreDroppedWithoutAnAlert() {
        MainActivity activity = Screens.launch();

        // A barcode that is not a QR code.
        ShadowActivity.IntentForResult launch = pressQr(activity);
        BarcodeReader reader = Robolectric.buildActivity(BarcodeReader.class, launch.intent).setup().get();
        // An EAN-13 barcode carrying valid config text checks that the barcode format is judged,
        // not just its content.
        reader.onBarcodeFound(barcode(Barcode.EAN_13, CONFIG));
        Screens.settle();
        answer(activity, launch, reader);

        // A Huawei device whose camera permission is denied.
        ShadowBuild.setManufacturer("HUAWEI");
        launch = pressQr(activity);
        // This reader is built without CAMERA granted, and the denial is then delivered through
        // onRequestPermissionsResult with request code 1.
        HuaweiBarcodeReader huawei = Robolectric.buildActivity(HuaweiBarcodeReader.class, launch.intent).setup().get();
        huawei.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.CAMERA},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        answer(activity, launch, huawei);

        assertTrue(activity.getActiveFragment() instanceof RoomConnectionFragment);
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("BAD_QR_CODE"));
        // An empty endpoint address shows that neither scan set a receiver, even though the EAN-13
        // barcode carried a full config.
        assertEquals("", Ditto.getInstance().getDittoWrapper().getEndpointAddress());
    }
}
