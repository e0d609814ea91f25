/*
 * Tracks whether a Wi-Fi or Ethernet network is connected and forwards the result to an optional
 * NetworkStatusListener. start() registers this object as a network callback and then runs
 * update() once for the active network. Each callback stores the network it was given and computes
 * readiness through getStatus(), which reads that stored network. The result goes to
 * update(status, ethernet, notify), which reports a change and then always reports the Ethernet
 * flag. Forwarding to the listener happens only above Lollipop, and stop() unregisters the
 * callback that start() registered.
 */
package com.ixverix.dittosenderlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkStatus extends ConnectivityManager.NetworkCallback implements NetworkStatusListener {

    final private static String TAG = "DT-NetworkStatus";

    private Context context;
    private NetworkStatusListener listener;

    /**
     * Last reported readiness, null until the first update; a null value forces the next update to
     * notify.
     */
    private Boolean status;

    /**
     * Network from the most recent update; getStatus() reads this field rather than taking a
     * parameter.
     */
    private Network network;

    public NetworkStatus(Context context) {
        this.context = context;

        this.listener = null;

        this.status = null;

        this.network = null;
    }

    @Override
    public void onAvailable(Network network) {
        // The Ethernet flag comes from this network's current capabilities, and is false when none
        // are returned.
        update(network, getEthernet(network));
    }

    @Override
    public void onLost(Network network) {
        // For a lost network the capabilities or info lookups may return null, which makes both
        // the Ethernet flag and the readiness false.
        update(network, getEthernet(network));
    }

    public void setListener(NetworkStatusListener listener) {
        this.listener = listener;
    }

    public boolean update() {
        // Reads the Ethernet flag of the active network, as the callbacks do for theirs.
        Network network = getActiveNetwork();

        return update(network, getEthernet(network));
    }

    public boolean update(Network network, boolean ethernet) {
        // Must be stored before getStatus() runs, because getStatus() reads this field.
        this.network = network;

        // Because true is passed for notify, every update through this path, including every
        // callback, reaches updateNetworkStatusChange.
        return update(getStatus(), ethernet, true);
    }

    /**
     * Returns whether a change notification was sent. Example: the last status is true, the new
     * status is true and notify is false, so no change is reported, updateNetworkStatus still
     * runs, and false is returned.
     */
    public boolean update(boolean status, boolean ethernet, boolean notify) {
        Logger.i(TAG, "Network status is updating...");

        boolean notified = false;

        {
            // Notify when forced or when the status differs from the last known one
            boolean notify_status = notify;
            {
                notify_status = notify_status || (this.status == null || !this.status.equals(status));
            }
            if (notify_status) {
                notified = true;
                {
                    this.status = status;
                }

                Logger.i(TAG, "Network status has changed! Ready? " + String.valueOf(status) + " Ethernet? " + String.valueOf(ethernet));
                {
                    updateNetworkStatusChange(status, ethernet);
                }
            }

            // Runs on every call, whether or not a change was reported.
            updateNetworkStatus(ethernet);
        }

        return notified;
    }

    /**
     * Looks the service up again from the stored context on every call.
     */
    public ConnectivityManager getConnectivity() {
        // Temp variable block

        ConnectivityManager connectivity = null;

        // do... calls

        {
            connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return connectivity;
    }

    /**
     * Maps a network to its java.net interface through the interface name in its link properties.
     * Returns null for a null network or missing link properties, and also when the lookup throws
     * SocketException, which is only printed.
     */
    public NetworkInterface getInterface(Network network) {
        // Temp variable block

        NetworkInterface _interface = null;

        LinkProperties properties = null;

        // Pre... checks

        if (network == null) { return null; }

        // do... calls

        {
            properties = getConnectivity().getLinkProperties(network);
        }

        // Post... checks

        if (properties == null) { return null; }

        // do... calls

        {
            try {
                _interface = NetworkInterface.getByName(properties.getInterfaceName());
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        // Return

        return _interface;
    }

    public NetworkInfo getInfo(Network network) {
        // Pre... checks

        if (network == null) { return null; }

        // do... calls

        return getConnectivity().getNetworkInfo(network);
    }

    public NetworkCapabilities getCapabilities(Network network) {
        // Pre... checks

        if (network == null) { return null; }

        // do... calls

        return getConnectivity().getNetworkCapabilities(network);
    }

    public boolean getEthernet(Network network) {
        // Temp variable block

        NetworkCapabilities capabilities = null;

        // do... calls

        {
            capabilities = getCapabilities(network);
        }

        // Return

        return (capabilities != null &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * True only when the stored network has both info and capabilities, its info reports
     * connected, and it uses Wi-Fi or Ethernet transport; a null network gives false.
     */
    public boolean getStatus() {
        // Temp variable block

        NetworkCapabilities capabilities = null;
        NetworkInfo info = null;

        // do... calls

        {
            capabilities = getCapabilities(network);
        }

        // do... calls

        {
            info = getInfo(network);
        }

        // Post... checks

        if (info == null || capabilities == null) { return false; }

        if (!info.isConnected()) { return false; }

        // return...

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    public Network getActiveNetwork() {
        // getActiveNetwork exists only from M on. Older versions search all networks for the one
        // whose info has the active network info's type, and return null when none matches.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getConnectivity().getActiveNetwork();
        } else {
            // Temp variable block

            NetworkInfo active = null;
            Network[] networks = null;

            // do... checks

            {
                active = getConnectivity().getActiveNetworkInfo();
            }

            // do... checks

            {
                networks = getConnectivity().getAllNetworks();
            }

            // Loop over networks

            for(int i=0; i!=networks.length; ++i) {
                // break...

                NetworkInfo info = getInfo(networks[i]);

                // Matches on network type alone, so the first network whose type equals the active
                // one's is returned.
                if (active != null && info != null && info.getType() == active.getType()) { return networks[i]; }
            }

            return null;
        }
    }

    public void start() {
        // Temp variable block

        final NetworkRequest.Builder request_builder = new NetworkRequest.Builder();
        NetworkRequest request = null;

        // do... calls

        {
            // The callback is limited to trusted, unrestricted networks with internet capability
            // that use Ethernet or Wi-Fi transport.
            request_builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            request_builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

            request_builder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);

            request_builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);

            request_builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            request = request_builder.build();
        }

        // do... calls

        {
            getConnectivity().registerNetworkCallback(request, this);

            // Reports the current state right after registering; since this path always notifies,
            // the listener gets a first change call even when nothing changed.
            update();
        }
    }

    public void stop() {
        // do... calls

        {
            getConnectivity().unregisterNetworkCallback(this);
        }
    }

    @Override
    public void updateNetworkStatusChange(boolean ready, boolean ethernet) {
        // Pre... checks

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) { return; }

        if (listener == null) { return; }

        // do... calls
        {
            listener.updateNetworkStatusChange(ready, ethernet);
        }
    }

    @Override
    public void updateNetworkStatus(boolean ethernet) {
        // Pre... checks

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) { return; }

        if (listener == null) { return; }

        // do... calls
        {
            listener.updateNetworkStatus(ethernet);
        }
    }

}
