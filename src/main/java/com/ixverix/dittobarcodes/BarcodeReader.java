/*
 * Extends a barcode capture activity so that each detected barcode is logged and then answered by
 * a tap at the centre of this activity's window, posted to the UI thread. When the activity
 * finishes it returns CommonStatusCodes.SUCCESS with the capture's best result wrapped in a QRCode
 * under the SCAN_RESULT key. The static helpers turn the window's decor view into screen bounds
 * and then into a centre point.
 */
package com.ixverix.dittobarcodes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.samples.vision.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeReader extends BarcodeCaptureActivity {
	private static final String TAG = "DT-BarcodeReader";

	/**
	 * Runs on every finish, so the caller receives a QRCode extra even when no barcode was
	 * detected; what it then holds depends on getBest().
	 */
	public @Override void finish() {
		Intent results = new Intent();
		results.putExtra(getBarcodeObjectIdentifier(), new QRCode(getBest()));
		setResult(CommonStatusCodes.SUCCESS, results);
		super.finish();
	}

	public @Override void onBarcodeDetected(Barcode code) {
		Log.d(TAG, "Barcode: " + getIdentifier(code));
		// The tap and the view measurements it needs run on the UI thread through runOnUiThread,
		// not on the thread that delivered the detection.
		super.runOnUiThread(new Runnable() {
			public @Override void run() {
				BarcodeReader.this.onTap(getCenter(BarcodeReader.this));
			}
		});
		return;
	}

	public @Override String getLabel() {
		return getString(R.string.qr_label);
	}

	private boolean onTap(@Nullable Point center) {
		return (center == null) ? false : onTap(center.x, center.y);
	}

	private static Point getCenter(@Nullable Activity activity) {
		return getCenter(getBounds(activity));
	}

	private static Point getCenter(@Nullable View view) {
		return getCenter(getBounds(view));
	}

	/**
	 * Midpoint of each axis with integer division, e.g. left 0 and right 1081 give x = 540; a null
	 * rectangle yields (0, 0), so callers never get a null point.
	 */
	private static Point getCenter(@Nullable Rect bounds) {
		return (bounds == null) ? new Point(0, 0) : new Point(
			bounds.left + ((bounds.right - bounds.left) / 2),
			bounds.top + ((bounds.bottom - bounds.top) / 2)
		);
	}

	/**
	 * Screen-space rectangle built from the view's on-screen origin plus its current width and
	 * height, so a view not yet laid out gives a zero-size rectangle at its origin.
	 */
	private static Rect getBounds(@Nullable View view) {
		if (view == null) {
			return new Rect(0, 0, 0, 0);
		} else {
			Rect bounds = new Rect();
			Point location = getLocation(view);
			bounds.left = location.x;
			bounds.top = location.y;
			bounds.right = bounds.left + view.getWidth();
			bounds.bottom = bounds.top + view.getHeight();
			return bounds;
		}
	}

	private static Rect getBounds(@Nullable Activity activity) {
		return (activity == null) ? new Rect(0, 0, 0, 0) : getBounds(activity.getWindow().getDecorView());
	}

	private static Point getLocation(@Nullable View view) {
		if (view == null) {
			return new Point(0, 0);
		} else {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			return new Point(location[0], location[1]);
		}
	}

	/**
	 * Builds a log label such as <"text" (#0x1f)>; enums use name(), so an overridden toString
	 * cannot change their label, and null gives <NULL>.
	 */
	private static String getIdentifier(@Nullable Object object) {
		return (object == null) ? "<NULL>" : (
			(object instanceof Enum) ? (
				"<\"" + ((Enum)object).name() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>"
			) : (
				"<\"" + object.toString() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>"
			)
		);
	}

	public static String getAutoFocusIdentifier() {
		return "AutoFocus";
	}

	public static String getUseFlashIdentifier() {
		return "UseFlash";
	}

	public static String getBarcodeObjectIdentifier() {
		return "SCAN_RESULT";
	}
}
