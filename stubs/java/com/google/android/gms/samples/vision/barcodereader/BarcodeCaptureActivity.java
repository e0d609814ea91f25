package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Mobile Vision sample's barcode capture activity: the camera and its detector
 * are a device, so the screen only shows the label, and whoever plays the camera hands each
 * detected barcode to onBarcodeFound. A tap picks the tracked barcode under the tap point (or the
 * only one tracked), keeps it as the best one and finishes.
 */
public class BarcodeCaptureActivity extends Activity {
    private final List<Barcode> tracked = new ArrayList<>();
    private Barcode best;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView preview = new TextView(this);
        preview.setGravity(Gravity.CENTER);
        preview.setText(getLabel());
        setContentView(preview);
    }

    /** The detector's side: a barcode came into view. */
    public void onBarcodeFound(Barcode barcode) {
        tracked.add(barcode);
        onBarcodeDetected(barcode);
    }

    /** Called for each barcode the detector finds. */
    public void onBarcodeDetected(Barcode barcode) {
    }

    /** The text shown over the camera preview. */
    public String getLabel() {
        return "";
    }

    /** Picks the barcode at (x, y), or the only one tracked; finishes when one was picked. */
    public boolean onTap(float x, float y) {
        Barcode picked = null;
        for (Barcode barcode : tracked) {
            Rect box = barcode.getBoundingBox();
            if (box != null && box.contains((int) x, (int) y)) {
                picked = barcode;
            }
        }
        if (picked == null && tracked.size() == 1) {
            picked = tracked.get(0);
        }
        if (picked == null) {
            return false;
        }
        best = picked;
        finish();
        return true;
    }

    public Barcode getBest() {
        return best;
    }
}
