/*
 * Receives a broadcast whose action ends in "STOP_DITTO_SENDER" and asks the application to stop
 * through stopFromNotification. The intent, its action, the Ditto singleton and its application
 * are checked in that order, and the first one that is missing logs an error and returns. The
 * boolean result is logged as success or failure. An exception from the stop call is printed and
 * not propagated, so the broadcast always finishes normally.
 */
package com.ixverix.dittosenderlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Stopper extends BroadcastReceiver {

    private static final String TAG = "DT-Stopper";

    public Stopper() {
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
        // The match uses endsWith, so any package prefix in front of the action name is accepted.
        if (!action.endsWith("STOP_DITTO_SENDER")) {
            Logger.e(TAG, "Wrong action (\"" + action + "\")!");
            return;
        }
        Ditto ditto = Ditto.getInstance();
        if (ditto == null) {
            Logger.e(TAG, "Failed to stop activity and/or service from notification button action!");
            return;
        }
        if (ditto.getDittoApplication() == null) {
            Logger.e(TAG, "Null application!");
            return;
        }
        Logger.i(TAG, "Stopping service and/or activity from notification button action...");
        boolean res;
        try {
            res = ditto.getDittoApplication().stopFromNotification();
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
