/*
 * Ditto keeps a registry of live handlers, grouped by the name of their handler type, and of
 * threads, grouped by their identifier, and tells an optional listener, while holding its lock,
 * each time one is gained or lost. Registration calls return false for null, duplicate or absent
 * items and pass each failure to the listener. begin registers the instance itself. end
 * unregisters threads, then the other handlers, then Ditto itself, and clears the static instance
 * so another can be constructed. Static helpers lazily build a shared Logger and Notifications and
 * rebind them to whichever instance is current.
 */
package com.ixverix.dittosenderlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("unused")
public class Ditto implements DittoHandler,  Ownable<DittoApplication>  {
    /**
     * Tag passed to Logger calls and to the singleton helper calls in Utilities.
     */
    private static final String TAG = "DT";

    private DittoApplication owner;

    private static Logger logger;
    private static Notifications notifications;
    /**
     * Set by the constructor and cleared by end(); the static accessors read it, so they see
     * whichever Ditto is current.
     */
    private static Ditto instance;

    /**
     * Keys come from getKey(type), the enum constant name. Each set holds the handlers of that
     * type, and lookups may leave an empty set under a key.
     */
    private HashMap<String, HashSet<DittoHandler> > handlers;
    /**
     * A TreeMap keyed by thread identifier, so unregisterThreads walks the groups in sorted key
     * order.
     */
    private TreeMap<String, HashSet<DittoThread> > threads;

    private AtomicInteger handlerPopulation;
    private AtomicInteger threadPopulation;

    private DittoListener listener;

    /**
     * Static and filled once, on the first construction; every later Ditto reuses the same table.
     */
    private static HashMap<DittoHandlerType, String> handlerTypeNames;
    private static HashMap<DittoHandlerType, Integer> handlerTypeLimits;

    /**
     * If an instance already exists, this calls Utilities.throwSingletonInstanceException before
     * any field is touched. The static tables are filled only while null, so building a new Ditto
     * after end() keeps them.
     */
    public Ditto(DittoApplication owner) {
        if(instance != null) {
            Utilities.throwSingletonInstanceException(TAG);
        }

        if(handlerTypeNames == null) {
            handlerTypeNames = new HashMap<>();

            handlerTypeNames.put(DittoHandlerType.Ditto, "Ditto");
            handlerTypeNames.put(DittoHandlerType.DittoApplication, "DittoApplication");
            handlerTypeNames.put(DittoHandlerType.DittoActivity, "DittoActivity");
            handlerTypeNames.put(DittoHandlerType.DittoFragment, "DittoFragment");
            handlerTypeNames.put(DittoHandlerType.DittoService, "DittoService");
            handlerTypeNames.put(DittoHandlerType.DittoWrapper, "DittoWrapper");
            handlerTypeNames.put(DittoHandlerType.DittoCapture, "DittoCapture");
            handlerTypeNames.put(DittoHandlerType.DittoContext, "DittoContext");
            handlerTypeNames.put(DittoHandlerType.DittoTouchback, "DittoTouchback");
            handlerTypeNames.put(DittoHandlerType.DittoNotifications, "DittoNotifications");
        }

        if(handlerTypeLimits == null) {
            handlerTypeLimits = new HashMap<>();

            handlerTypeLimits.put(DittoHandlerType.DittoFragment, 0);
            handlerTypeLimits.put(DittoHandlerType.DittoContext, 0);
        }

        handlers = new HashMap<>();
        threads = new TreeMap<>();

        handlerPopulation = new AtomicInteger();
        threadPopulation = new AtomicInteger();

        listener = null;

        instance = this;

        this.owner = owner;
    }

    /**
     * Replaces any earlier listener. unregister() sets it back to null.
     */
    public void setListener(DittoListener listener) {
        this.listener = listener;
    }

    /**
     * Lazily creates the shared Logger. On later calls it rebinds the Logger to the current
     * instance, so after end() and a new Ditto, the Logger points at the new one.
     */
    public static Logger getLogger() {
        if(logger == null) {
            logger = new Logger(instance);
        }
        else {
            if(logger.getOwner() != instance) {
                logger.setOwner(instance);
            }
        }

        return logger;
    }

    /**
     * Returns "" below Android O or when no instance exists. Only the first successful call builds
     * the Notifications object and its channel, so the channel ID and importance from that call's
     * category stay in place. Later calls only rebind the owner and return getName(category).
     */
    public static String getNotifications(Context context, int category) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        if(instance == null) {
            return "";
        }

        if(notifications == null) {
            // Default importance; only the rejection category below raises it.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelID = "Ditto Sender Notifications";
            if(context != null) {
                // The service, rejection and WiFi categories name the channel after the owner; any
                // other category, or a null context, keeps the default ID. Only rejection raises
                // importance.
                switch(category) {
                    case Constants.SERVICE_CODE:
                        channelID = instance.getOwner().getName() + " Service";
                        break;
                    case Constants.REJECTION_CODE:
                        channelID = instance.getOwner().getName() + " Rejection";
                        importance = NotificationManager.IMPORTANCE_HIGH;
                        break;
                    case Constants.WIFI_CODE:
                        channelID = instance.getOwner().getName() + " WiFi";
                        break;
                    default:
                        break;
                }
            }

            // Channel IDs use underscores, e.g. an owner named "My App" with the rejection category
            // gives "My_App_Rejection".
            channelID = channelID.replaceAll(" ", "_");

            notifications = new Notifications(instance, "Ditto Sender Notifications");
            if(context != null) {
                notifications.getChannel(context, channelID, category, importance)
                        .setLightColor(ContextCompat.getColor(context, R.color.color_ditto_blue));
            }
            notifications.getChannel(context, channelID, category, importance)
                    .setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Any exception from getting the service or creating the channel is printed rather
            // than thrown, and the Notifications object stays built.
            try {
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.createNotificationChannel(notifications.getChannel(context,
                        channelID, category, importance));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            if(notifications.getOwner() != instance) {
                notifications.setOwner(instance);
            }
        }

        return notifications.getName(category);
    }

    @Override
    public DittoHandlerType getType() {
        return DittoHandlerType.Ditto;
    }

    @Override
    public Class<?> getDittoHandlerClass() {
        return Ditto.class;
    }

    /**
     * findHandler returns some member of the type's set, or null. The instanceof test turns both
     * null and an object of another class into a null result. The same pattern is used by the
     * getters below.
     */
    @Override
    public DittoActivity getDittoActivity() {
        DittoHandler handler = findHandler(DittoHandlerType.DittoActivity);
        if(handler instanceof DittoActivity) {
            return (DittoActivity)handler;
        }
        return null;
    }

    @Override
    public DittoApplication getDittoApplication() {
        DittoHandler handler = findHandler(DittoHandlerType.DittoApplication);
        if(handler instanceof DittoApplication) {
            return (DittoApplication)handler;
        }
        return null;
    }

    @Override
    public DittoService getDittoService() {
        DittoHandler handler = findHandler(DittoHandlerType.DittoService);
        if(handler instanceof DittoService) {
            return (DittoService)handler;
        }
        return null;
    }

    @Override
    public DittoCapture getDittoCapture() {
        DittoHandler handler = findHandler(DittoHandlerType.DittoCapture);
        if(handler instanceof DittoCapture) {
            return (DittoCapture)handler;
        }
        return null;
    }

    @Override
    public DittoWrapper getDittoWrapper() {
        DittoHandler handler = findHandler(DittoHandlerType.DittoWrapper);
        if(handler instanceof DittoWrapper) {
            return (DittoWrapper)handler;
        }
        return null;
    }

    /**
     * Calls Utilities.throwSingletonExistenceException when no instance is current.
     */
    public static Ditto getInstance() {
        if(instance == null) {
            Utilities.throwSingletonExistenceException(TAG);
        }
        return instance;
    }

    @Override
    public void begin() {
        Logger.i(TAG, "!!! DITTO BEGIN !!!");

        register(this);
    }

    @Override
    public void end() {
        Logger.i(TAG, "!!! DITTO END !!!");

        // Only the current instance may end; clearing it, once the handlers are unregistered,
        // lets a new Ditto be constructed afterwards.
        if(instance != this) {
            Utilities.throwSingletonInstanceException(TAG);
        }

        unregister();
        instance = null;
    }

    /**
     * Hands the handler, which may be null, to a new Killer along with the current listener if one
     * is set, then starts it. No result is returned to the caller.
     */
    public void kill(@Nullable final DittoHandler handler) {
        Killer runnable = new Killer(handler);
        if(listener != null) {
            runnable.setListener(listener);
        }
        runnable.start();
    }

    /**
     * Same as the handler overload, for a thread.
     */
    public void kill(@Nullable final DittoThread thread) {
        Killer runnable = new Killer(thread);
        if(listener != null) {
            runnable.setListener(listener);
        }
        runnable.start();
    }

    /**
     * Wraps the runnable in a Runner and starts it; nothing is registered.
     */
    public void run(final Runnable runnable) {
        Runner runner = new Runner(runnable);
        runner.start();
    }

    /**
     * Threads go first, then every handler except Ditto. The listener is cleared before
     * unregister(this), so the listener gets no loss callback for Ditto itself.
     */
    public void unregister() {
        unregisterThreads();
        unregisterHandlers();

        listener = null;

        unregister(this);
    }

    /**
     * A null handler counts as a failure and is passed to the listener as null. report() logs the
     * population counters after every attempt, whether it worked or not.
     */
    public boolean register(@Nullable DittoHandler handler) {
        Logger.v(TAG, "Registering new handler...");

        boolean registered = false;

        if(handler != null) {
            Logger.v(TAG, "New handler: " + Utilities.getIdentifier(handler));
            registered = registerHandler(handler);
        }

        if(registered) {
            Logger.v(TAG, "Succeeded in registering new handler!");
        }
        else {
            Logger.e(TAG, "Failed in registering new handler (" + Utilities.getIdentifier(handler) + ")!");
            if(listener != null) {
                listener.onHandlerRegistrationFailure(handler);
            }
        }

        report();

        return registered;
    }

    /**
     * Mirrors register(handler). A null or absent handler is reported to the listener as a
     * failure.
     */
    public boolean unregister(@Nullable DittoHandler handler) {
        Logger.v(TAG, "Unregistering old handler...");

        boolean unregistered = false;

        if(handler != null) {
            Logger.v(TAG, "Old handler: " + Utilities.getIdentifier(handler));
            unregistered = unregisterHandler(handler);
        }

        if(unregistered) {
            Logger.v(TAG, "Succeeded in unregistering old handler!");
        }
        else {
            Logger.e(TAG, "Failed in unregistering old handler!");
            if(listener != null) {
                listener.onHandlerUnregistrationFailure(handler);
            }
        }

        report();

        return unregistered;
    }

    /**
     * Thread counterpart of register(handler), with the same handling of null and failure.
     */
    public boolean register(@Nullable DittoThread thread) {
        Logger.v(TAG, "Registering new thread...");

        boolean registered = false;

        if(thread != null) {
            Logger.v(TAG, "New thread: " + Utilities.getIdentifier(thread));
            registered = registerThread(thread);
        }

        if(registered) {
            Logger.v(TAG, "Succeeded in registering new thread!");
        }
        else {
            Logger.e(TAG, "Failed in registering new thread (" + Utilities.getIdentifier(thread) + ")!");
            if(listener != null) {
                listener.onThreadRegistrationFailure(thread);
            }
        }

        report();

        return registered;
    }

    /**
     * Thread counterpart of unregister(handler).
     */
    public boolean unregister(@Nullable DittoThread thread) {
        Logger.v(TAG, "Unregistering old thread...");

        boolean unregistered = false;

        if(thread != null) {
            Logger.v(TAG, "Old thread: " + Utilities.getIdentifier(thread));
            unregistered = unregisterThread(thread);
        }

        if(unregistered) {
            Logger.v(TAG, "Succeeded in unregistering old thread!");
        }
        else {
            Logger.e(TAG, "Failed in unregistering old thread!");
            if(listener != null) {
                listener.onThreadUnregistrationFailure(thread);
            }
        }

        report();

        return unregistered;
    }

    /**
     * findThreads creates the group for this identifier if it is missing, so a failed duplicate
     * still leaves the group in place. A callback that throws is printed, and unlock() in finally
     * keeps the lock from staying held.
     */
    public boolean registerThread(@Nullable DittoThread thread) {
        boolean registered = false;

        if(thread != null) {
            HashSet<DittoThread> group = findThreads(thread);
            registered = register(group, thread);

            if(registered) {
                Logger.i(TAG, "Gained a thread (" + Utilities.getIdentifier(thread) + ")...");
                if(listener != null) {
                    listener.lock();

                    try {
                        listener.onGainedThread(thread);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        listener.unlock();
                    }

                    threadPopulation.incrementAndGet();
                }
            }
        }

        return registered;
    }

    /**
     * The key comes from the thread's identifier. The group entry is dropped once its last thread
     * is removed.
     */
    public boolean unregisterThread(@Nullable DittoThread thread) {
        boolean unregistered = false;

        if(thread != null) {
            unregistered = unregister(threads, getKey(thread), thread);

            if(unregistered) {
                Logger.i(TAG, "Lost a thread (" + Utilities.getIdentifier(thread) + ")...");
                if(listener != null) {
                    listener.lock();

                    try {
                        listener.onLostThread(thread);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        listener.unlock();
                    }

                    threadPopulation.decrementAndGet();
                }
            }
        }

        return unregistered;
    }

    /**
     * Threads are collected first and unregistered afterwards because unregisterThread removes
     * entries from the very sets and map being iterated, which would break the iteration. A live
     * thread is passed to kill before it is unregistered. The final clear() drops any leftover
     * keys, such as empty groups.
     */
    public void unregisterThreads() {
        HashSet<DittoThread> marked = new HashSet<>();
        for(Map.Entry<String, HashSet<DittoThread>> entry : threads.entrySet()) {
            for(DittoThread thread : entry.getValue()) {
                thread.getState();
                Logger.v(TAG, "Marking thread (" + getKey(thread) + ") to be unregistered...");

                if(thread.getIsAlive()) {
                    kill(thread);
                }

                marked.add(thread);
            }
        }

        Logger.v(TAG, "Unregistering threads...");
        for(DittoThread thread : marked) {
            unregisterThread(thread);
        }
        marked.clear();

        threads.clear();
    }

    /**
     * Works like registerThread, but groups by handler type and logs the type's display name.
     */
    public boolean registerHandler(@Nullable DittoHandler handler) {
        boolean registered = false;

        if(handler != null) {
            HashSet<DittoHandler> group = findHandlers(handler);
            registered = register(group, handler);

            if(registered) {
                Logger.i(TAG, "Gained a handler (" + getHandlerTypeName(handler.getType()) + ")...");
                if(listener != null) {
                    listener.lock();

                    try {
                        listener.onGainedHandler(handler);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        listener.unlock();
                    }

                    handlerPopulation.incrementAndGet();
                }
            }
        }

        return registered;
    }

    /**
     * Ditto's own removal logs "Bye!" instead of its type name. The listener callback follows the
     * same lock, try and unlock pattern as registration.
     */
    public boolean unregisterHandler(@Nullable DittoHandler handler) {
        boolean unregistered = false;

        if(handler != null) {
            unregistered = unregister(handlers, getKey(handler), handler);

            if(unregistered) {
                if(handler != this) {
                    Logger.i(TAG, "Lost a handler (" + getHandlerTypeName(handler.getType()) + ")...");
                }
                else {
                    Logger.i(TAG, "Bye!");
                }

                if(listener != null) {
                    listener.lock();

                    try {
                        listener.onLostHandler(handler);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        listener.unlock();
                    }

                    handlerPopulation.decrementAndGet();
                }
            }
        }

        return unregistered;
    }

    /**
     * Skips Ditto itself while marking. Removal happens after the loop so the maps are not changed
     * during iteration.
     */
    public void unregisterHandlers() {
        HashSet<DittoHandler> marked = new HashSet<>();
        for(Map.Entry<String, HashSet<DittoHandler>> entry : handlers.entrySet()) {
            for(DittoHandler handler : entry.getValue()) {
                if(handler == this) {
                    continue;
                }

                Logger.v(TAG, "Marking handler (" + Utilities.getIdentifier(handler) + ") to be unregistered...");

                marked.add(handler);
            }
        }

        Logger.v(TAG, "Unregistering handlers...");
        for(DittoHandler handler : marked) {
            unregisterHandler(handler);
        }
        marked.clear();

        // Ditto's own entry stays for unregister(this), which follows in unregister().
        handlers.keySet().retainAll(Collections.singleton(getKey(this)));
    }

    /**
     * Types missing from the name table map to "UNKNOWN". With no current instance, it first calls
     * throwSingletonExistenceException.
     */
    public static String getHandlerTypeName(@NonNull DittoHandlerType handlerType) {
        if(instance == null) {
            Utilities.throwSingletonExistenceException(TAG);
        }
        String name;

        if(handlerTypeNames.containsKey(handlerType)) {
            name = handlerTypeNames.get(handlerType);
        }
        else {
            name = "UNKNOWN";
        }

        return name;
    }

    /**
     * Counts the set for one type. Asking about a type with nothing registered returns 0 and
     * leaves an empty set under that key.
     */
    public int getHandlerPopulation(@NonNull DittoHandlerType handlerType) {
        HashSet<DittoHandler> hashSet = findHandlers(handlerType);
        return hashSet.size();
    }

    /**
     * Reads the counter that registerHandler and unregisterHandler adjust. It is separate from the
     * sizes of the handler sets.
     */
    public int getHandlerPopulation() {
        return handlerPopulation.get();
    }

    public int getThreadPopulation() {
        return threadPopulation.get();
    }

    public void report() {
        Logger.d(TAG, "Handler population: " + getHandlerPopulation());
        Logger.d(TAG, "Thread population: " + getThreadPopulation());
    }

    /**
     * Uses the enum name; for example, DittoHandlerType.DittoService gives "DittoService".
     */
    private String getKey(@NonNull DittoHandlerType handlerType) {
        return handlerType.name();
    }

    private String getKey(@NonNull DittoHandler handler) {
        return getKey(handler.getType());
    }

    /**
     * Threads whose identifiers are equal share one group in the threads map.
     */
    private String getKey(@NonNull DittoThread thread) {
        return Utilities.getIdentifier(thread);
    }

    /**
     * Returns the first element the iteration yields, which for a HashSet follows no set order, or
     * null when the set is empty.
     */
    private <T extends DittoHandler> T find(@NonNull HashSet<T> set) {
        if(!set.isEmpty()) {
            for(T item : set) {
                return item;
            }
        }

        return null;
    }

    /**
     * Duplicates are judged by the item's equals and hashCode. An item already in the set gives
     * false and the set is left unchanged.
     */
    private <T extends DittoHandler>
    boolean register(@NonNull HashSet<T> set, T item) {
        boolean registered = false;

        if(!set.contains(item)) {
            if(set.add(item)) {
                registered = true;
            }
        }

        return registered;
    }

    /**
     * Separate overload with a DittoThread bound; the item's type picks between the two.
     */
    private <T extends DittoThread>
    boolean register(@NonNull HashSet<T> set, T item) {
        boolean registered = false;

        if(!set.contains(item)) {
            if(set.add(item)) {
                registered = true;
            }
        }

        return registered;
    }

    /**
     * Removes the item and deletes the key once its set is empty. Returns false, changing nothing,
     * when the key or the item is absent.
     */
    private <T, U extends DittoHandler, V extends Map<T, HashSet<U>>>
    boolean unregister(@NonNull V mapping, T key, U item) {
        HashSet<U> set = null;
        if(mapping.containsKey(key)) {
            set = mapping.get(key);
        }

        if(set != null) {
            if(set.contains(item)) {
                if(set.remove(item)) {
                    if(set.isEmpty()) {
                        mapping.remove(key);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Thread version of the removal above; the item's static type picks this overload.
     */
    private <T, U extends DittoThread, V extends Map<T, HashSet<U>>>
    boolean unregister(@NonNull V mapping, T key, U item) {
        HashSet<U> set = null;
        if(mapping.containsKey(key)) {
            set = mapping.get(key);
        }

        if(set != null) {
            if(set.contains(item)) {
                if(set.remove(item)) {
                    if(set.isEmpty()) {
                        mapping.remove(key);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Goes through findHandlers, so looking up a type with nothing registered also creates its
     * empty set.
     */
    private DittoHandler findHandler(@NonNull DittoHandlerType handlerType) {
        HashSet<DittoHandler> set = findHandlers(handlerType);
        return find(set);
    }

    private HashSet<DittoHandler> findHandlers(@NonNull DittoHandlerType handlerType) {
        return findHandlerSet(handlers, getKey(handlerType));
    }

    private HashSet<DittoHandler> findHandlers(@NonNull DittoHandler handler) {
        return findHandlers(handler.getType());
    }

    private HashSet<DittoThread> findThreads(@NonNull DittoThread thread) {
        return findThreadSet(threads, getKey(thread));
    }

    /**
     * Get-or-create: every lookup, including the read-only getters, leaves an entry under the key.
     */
    private <T, U extends DittoHandler, V extends Map<T, HashSet<U>>>
    HashSet<U> findHandlerSet(@NonNull V mapping, @NonNull T key) {
        if(!mapping.containsKey(key)) {
            mapping.put(key, new HashSet<U>());
        }
        return mapping.get(key);
    }

    private <T, U extends DittoThread, V extends Map<T, HashSet<U>>>
    HashSet<U> findThreadSet(@NonNull V mapping, @NonNull T key) {
        if(!mapping.containsKey(key)) {
            mapping.put(key, new HashSet<U>());
        }
        return mapping.get(key);
    }

    /**
     * The application given to the constructor. getNotifications uses its name to build channel
     * IDs.
     */
    @Override
    public DittoApplication getOwner() {
        return owner;
    }

    @Override
    public Ditto getDitto() {
        return this;
    }
}
