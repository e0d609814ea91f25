/*
 * Obtains camera permission, launches the Scan Kit scanning activity once, and returns the first
 * non-empty scanned value as a QRCode extra under SCAN_RESULT. The scan flag makes onResume and
 * the permission callback start the scanner at most once, because onResume runs again when the
 * scanner returns. The value waits in best until finish packs it; a denied permission, cancelled
 * scan or empty result all finish with an empty QRCode.
 */
package com.ixverix.dittobarcodes;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.example.scankitdemo.CommonActivity;
import com.huawei.hms.ml.scan.HmsScan;

public final class HuaweiBarcodeReader extends Activity {
	public static final String RESULT = "SCAN_RESULT";
	private static final String TAG = "DT-HuaweiScankit";
	private static final int REQUEST_CODE_CAMERA = 1;
	private static final int REQUEST_CODE_SCAN_ONE = 1;
	private static final int REQUEST_CODE_SCAN_MULTI = 17;
	/**
	 * Scanned text; stays null until a result with a non-empty original value arrives.
	 */
	private String best = null;
	private boolean scan = true;

	protected @Override void onResume() {
		super.onResume();
		if (scan == false) {
			return;
		}
		// Without permission, ask for it and return; onRequestPermissionsResult then starts the
		// scan or finishes.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
			return;
		}
		// Cleared before launching so the onResume that follows the scanner's return does not
		// launch it a second time.
		scan = false;
		Intent intent = new Intent(HuaweiBarcodeReader.this, CommonActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SCAN_MULTI);
	}

	public @Override void finish () {
		Intent results = new Intent();
		if (best == null) {
			results.putExtra(RESULT, new QRCode(""));
		} else {
			results.putExtra(RESULT, new QRCode(best));
		}
		// The result code is always RESULT_CANCELED. Callers have to read the QRCode extra
		// instead.
		setResult(RESULT_CANCELED, results);
		super.finish();
	}

	public @Override void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		boolean hasPermission = false;
		if (requestCode == REQUEST_CODE_CAMERA) {
			// Bounded by the shorter of the two arrays and stops at the first granted CAMERA
			// entry.
			for (int i = 0; (i != permissions.length && i < grantResults.length); ++i) {
				if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					hasPermission = true;
					if (scan) {
						scan = false;
						Intent intent = new Intent(HuaweiBarcodeReader.this, CommonActivity.class);
						startActivityForResult(intent, REQUEST_CODE_SCAN_MULTI);
					}
					break;
				}
			}
		}
		// Any other request code, an empty result or a denial ends the activity, which returns an
		// empty QRCode.
		if (hasPermission == false) {
			finish();
		}
		return;
	}

	protected @Override void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == RESULT_OK) && (data != null)) {
			if (requestCode == REQUEST_CODE_SCAN_ONE) {
				HmsScan hmsScan = data.getParcelableExtra(RESULT);
				if (hmsScan != null && !TextUtils.isEmpty(hmsScan.getOriginalValue())) {
					best = hmsScan.getOriginalValue();
				}
			} else if (requestCode == REQUEST_CODE_SCAN_MULTI) {
				// Only the first entry of the scanResult array is kept; any further codes are
				// ignored.
				Parcelable[] hmsScans = data.getParcelableArrayExtra("scanResult");
				if (hmsScans != null && hmsScans.length > 0) {
					HmsScan hmsScan = (HmsScan)hmsScans[0];
					if (hmsScan != null && !TextUtils.isEmpty(hmsScan.getOriginalValue())) {
						best = hmsScan.getOriginalValue();
					}
				}
			}
			finish();
		} else {
			finish();
		}
	}
}
