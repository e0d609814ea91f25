/*
 * Receives screen on/off broadcasts and passes them to the application's turnScreen call. The
 * intent, its action, the Ditto singleton and its application are checked in turn, and the first
 * one that is missing logs an error and stops processing. The result of turnScreen is logged as
 * success or failure. Any exception from that call is printed and not rethrown, so the receiver
 * never fails on it.
 */
package com.ixverix.dittosenderlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenCallback extends BroadcastReceiver {

    private static final String TAG = "DT-ScreenCallback";

    public ScreenCallback() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Logger.e(TAG, "Null intent!");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            Logger.e(TAG, "Null action!");
            return;
        }
        // The check uses endsWith rather than equals, so any action string that ends in either
        // standard screen action is accepted.
        if (!(action.endsWith(Intent.ACTION_SCREEN_OFF) || action.endsWith(Intent.ACTION_SCREEN_ON))) {
            Logger.e(TAG, "Wrong action (\"" + action + "\")!");
            return;
        }
        Ditto ditto = Ditto.getInstance();
        if (ditto == null) {
            Logger.e(TAG, "Bad context!");
            return;
        }
        if (ditto.getDittoApplication() == null) {
            Logger.e(TAG, "Null application!");
            return;
        }
        Logger.i(TAG, "Screen turned!");
        boolean res;
        try {
            res = ditto.getDittoApplication().turnScreen();
            if (res) {
                Logger.i(TAG, "Success!");
            } else {
                Logger.e(TAG, "Failure!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
