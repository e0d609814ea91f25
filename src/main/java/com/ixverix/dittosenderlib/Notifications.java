/*
 * Keeps Oreo-and-later notification channels in a map keyed by integer id, and acts as a
 * DittoHandler whose context getters all delegate to an owner handler. The constructor stores the
 * owner, the map and an optional fixed name, then begin() registers with the Ditto that the owner
 * supplies. For that reason the owner must be non-null and able to supply a Ditto when the object
 * is built. When a fixed name is set, every channel request is redirected to one shared channel
 * with that name. end() deletes every stored channel from the system by name and then unregisters
 * from Ditto.
 */
package com.ixverix.dittosenderlib;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Notifications implements DittoHandler, Ownable<DittoHandler> {

    final private static String TAG = "DT-Notifications";

    public Notifications(DittoHandler owner, String name) {
        // do... calls
        {
            this.owner = owner;

            channels = new HashMap<Integer, Channel>();

            this.name = name;

            begin();
        }
    }

    public String getName() { return name; }

    /**
     * A fixed name wins over any per-id name; an id with no stored channel gets the built-in
     * default label.
     */
    public String getName(final int id) {
        if (name != null) { return name; }
        if (!channels.containsKey(id)) { return "Ditto Sender Notifications"; }
        return channels.get(id).getName();
    }

    /**
     * The context argument is not used. An id that already has a channel returns it unchanged, so
     * the name and importance only take effect the first time an id is seen.
     */
    @SuppressLint("NewApi")
    public NotificationChannel getChannel(Context context, String name, int id, int importance) {
        /* Oreo and later notifications use channels */
        // Preconditions

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return null; }

        // Example: with the fixed name "ditto", a request for "alerts" with id 5 becomes a request
        // for "ditto" with id "ditto".hashCode(). That second call passes the equality check, so
        // it does not recurse again.
        if (this.name != null && !this.name.equals(name)) { return getChannel(context, this.name, this.name.hashCode(), importance); }

        // State changes

        if (!channels.containsKey(id)) { channels.put(id, new Channel(name, importance)); }

        // Postconditions

        return channels.get(id).getChannel();
    }

    public void setOwner(DittoHandler owner) { this.owner = owner; }

    @Override public DittoHandler getOwner() { return owner; }

    @Override public Class<?> getDittoHandlerClass() { return Notifications.class; }

    @Override public DittoHandlerType getType() { return DittoHandlerType.DittoNotifications; }

    /**
     * This getter and the ones after it return null without an owner and otherwise return whatever
     * the owner returns.
     */
    @Override public DittoActivity getDittoActivity() {
        // Temp variable block

        DittoActivity context = null;

        // Pre... checks

        if (owner == null) { return null; }

        // do... calls

        {
            context = owner.getDittoActivity();
        }

        return context;
    }

    @Override public DittoApplication getDittoApplication() {
        // Temp variable block

        DittoApplication context = null;

        // Pre... checks

        if (owner == null) { return null; }

        // do... calls

        {
            context = owner.getDittoApplication();
        }

        return context;
    }

    @Override public DittoService getDittoService() {
        // Temp variable block

        DittoService context = null;

        // Pre... checks

        if (owner == null) { return null; }

        // do... calls

        {
            context = owner.getDittoService();
        }

        return context;
    }

    @Override public DittoCapture getDittoCapture() {
        // Temp variable block

        DittoCapture context = null;

        // Pre... checks

        if (owner == null) { return null; }

        // do... calls

        {
            context = owner.getDittoCapture();
        }

        return context;
    }

    @Override public DittoWrapper getDittoWrapper() {
        // Temp variable block

        DittoWrapper context = null;

        // Pre... checks

        if (owner == null) { return null; }

        // do... calls

        {
            context = owner.getDittoWrapper();
        }

        return context;
    }

    @Override public Ditto getDitto() {
        // Temp variable block

        Ditto context = null;

        // Pre... checks

        if (owner == null) { return null; }

        // do... calls

        {
            context = owner.getDitto();
        }

        return context;
    }

    @Override public void begin() {
        // do... calls

        Logger.i(TAG, "!!! LOGGER BEGIN !!!");
        {
            // Relies on the owner supplying a Ditto, since getDitto() returns null when there is
            // no owner.
            getDitto().register(this);
        }
    }

    @Override public void end() {
        // do... calls
        Logger.i(TAG, "!!! LOGGER END !!!");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A channel's id equals its name, so deleting by name removes the channel built in
            // Channel. Any failure on one entry, including a missing application, is printed and
            // the loop moves on to the next.
            for(Map.Entry<Integer, Channel> entry : channels.entrySet()) {
                try {
                    ((NotificationManager)getDittoApplication().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE))
                            .deleteNotificationChannel(entry.getValue().getName());
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        {
            getDitto().unregister(this);
        }
    }

    /**
     * On Oreo and later the name is the channel id, and its visible label is that name with
     * underscores turned into spaces, so "ditto_sender" is shown as "ditto sender". Below Oreo
     * both fields stay null.
     */
    private class Channel {

        @SuppressLint("NewApi")
        public Channel(String name, int importance) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.name = name;

                channel = new NotificationChannel(this.name, this.name.replaceAll("_", " "), importance);
            }
            else {
                this.name = null;

                this.channel = null;
            }
        }

        public String getName() { return this.name; }

        public NotificationChannel getChannel() { return this.channel; }

        private String name;

        private NotificationChannel channel;

    }

    /**
     * Keyed by the caller's id, or by the hash of the fixed name when one is set.
     */
    private HashMap<Integer, Channel> channels;

    /**
     * When non-null, this replaces the name in every channel request and every getName(id) lookup.
     */
    private String name;

    private DittoHandler owner;

}
