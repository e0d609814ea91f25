/*
 * Supplies the activity_main layout as the screen content of this library-driven sender activity.
 */
package com.smart.screenshare;

import com.ixverix.dittosenderlib.DittoActivity;

public class MainActivity extends DittoActivity {

    private static final String TAG = "DT-MainAct";

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.activity_main);
    }
}
