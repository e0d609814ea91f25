/*
 * Holds a high-performance Wi-Fi lock and a screen-bright wake lock, both obtained through the
 * application context. acquire() and release() each return a list of errors: [NONE] when both
 * locks succeed, otherwise WIFI and/or POWER for each lock that failed. isAcquired becomes true at
 * the start of acquire(), false if either lock fails, and false after any release(). A second
 * acquire() or release() in a row only logs a warning and then goes ahead.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collection;

public class Permissions {

    final private static String TAG = "DT-Permissions";

    public enum PermissionsError {
        NONE,
        WIFI,
        POWER,
    }

    public Permissions(Context context) {
        this.isAcquired = false;

        this.context = context;

        this.wifiManager = null;
        this.wifiLock = null;

        this.powerManager = null;
        this.wakeLock = null;
    }

    public Collection<PermissionsError> acquire() {
        // Temp variable block

        final ArrayList<PermissionsError> errors = new ArrayList<PermissionsError>();

        // Pre... checks

        if (isAcquired) { Logger.w(TAG, "Already acquired..."); }

        // do... calls

        isAcquired = true;
        {
            try {
                wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Ditto:Wifi");

                // With reference counting on, each acquire on this lock must be matched by its own
                // release before the lock is let go.
                wifiLock.setReferenceCounted(true);

                wifiLock.acquire();
            } catch (Exception e) {
                e.printStackTrace();

                isAcquired = false;

                errors.add(PermissionsError.WIFI);
            }

            try {
                powerManager = (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);

                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Ditto:Power");

                // Acquired with no timeout, so the lock is held until release() is called.
                wakeLock.acquire();
            }
            catch(Exception e) {
                e.printStackTrace();

                isAcquired = false;

                errors.add(PermissionsError.POWER);
            }
        }

        // Post... checks

        if (isAcquired) {
            Logger.i(TAG, "Permissions acquisition successful!");

            // NONE is added only when both locks succeeded. Example: the Wi-Fi lock fails but the
            // wake lock works, so the result is [WIFI] and isAcquired is false while the wake lock
            // is still held.
            errors.add(PermissionsError.NONE);
        }
        else {
            Logger.e(TAG, "Permissions acquisition failed!");
        }

        // return...

        return errors;
    }

    public Collection<PermissionsError> release() {
        // Temp variable block

        boolean success = true;

        final ArrayList<PermissionsError> errors = new ArrayList<PermissionsError>();

        // Pre... checks

        if (!isAcquired) { Logger.w(TAG, "Already released..."); }

        // do... calls

        try {
            // A lock that was never created throws here and is reported; calling release() before
            // any acquire() returns [WIFI, POWER].
            wifiLock.release();
        } catch(Exception e) {
            e.printStackTrace();

            errors.add(PermissionsError.WIFI);

            success = false;
        }

        try {
            wakeLock.release();
        }
        catch(Exception e) {
            e.printStackTrace();

            errors.add(PermissionsError.POWER);

            success = false;
        }

        // Post... checks

        isAcquired = false;

        if (success) {
            Logger.i(TAG, "Permissions release successful!");

            errors.add(PermissionsError.NONE);
        }
        else {
            Logger.e(TAG, "Permissions release failed!");
        }

        // return...

        return errors;
    }

    public boolean getIsAcquired() { return isAcquired; }

    private boolean isAcquired;

    private Context context;

    private WifiManager wifiManager;

    private WifiManager.WifiLock wifiLock;

    private PowerManager powerManager;

    private PowerManager.WakeLock wakeLock;

}
