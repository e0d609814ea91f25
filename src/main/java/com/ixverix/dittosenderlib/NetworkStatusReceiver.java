/*
 * Reports connectivity broadcasts to the current DittoActivity on Lollipop and earlier, the
 * versions where NetworkStatus forwards nothing. It takes the NetworkInfo stored under
 * WifiManager.EXTRA_NETWORK_INFO in the intent extras and passes its connected flag and whether
 * its type is Ethernet. It returns silently when the version is newer, the intent or its extras
 * are missing, the Ditto instance or its activity is absent, or the extra holds no info.
 */
package com.ixverix.dittosenderlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class NetworkStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Pre... checks

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) { return; }

        if (intent == null) { return; }

        if (intent.getExtras() == null) { return; }

        // do... calls

        {
            final Ditto ditto = Ditto.getInstance();

            // Pre... checks

            if (ditto == null) { return; }

            // Temp variable block

            final DittoActivity activity = ditto.getDittoActivity();

            // Pre... checks

            if (activity == null) { return; }

            // Temp variable block

            final NetworkInfo info = (NetworkInfo)intent.getExtras().get(WifiManager.EXTRA_NETWORK_INFO);

            // Pre... checks

            if (info == null) { return; }

            // do... calls

            activity.updateNetworkStatusChange(info.isConnected(), getEthernet(info));
        }
    }

    /**
     * Also gives false above Lollipop, although onReceive has already returned on those versions.
     */
    private static boolean getEthernet(NetworkInfo info) {
        // Pre... checks

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) { return false; }

        return info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

}
