package com.example.scankitdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * Stand-in for Scan Kit's scanning screen: the camera is a device, so whoever plays it hands the
 * scans to onScanned, which answers RESULT_OK with them under "scanResult" and finishes.
 */
public class CommonActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new TextView(this));
    }

    /** The camera's side: these codes were read. */
    public void onScanned(HmsScan... scans) {
        Intent data = new Intent();
        data.putExtra("scanResult", scans);
        setResult(RESULT_OK, data);
        finish();
    }
}
