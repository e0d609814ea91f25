/*
 * An abstract Android Application base that owns the shared Ditto hub and registers itself, and
 * the current DittoActivity, with it. It forwards Ditto and wrapper events to that activity
 * through a DittoApplicationListener. onCreate clears the stored room code and active fragment,
 * then begin() creates the Ditto and registers the application. It then picks a helper per
 * process: a DittoWrapper normally, or a DittoTouchback when the process name contains
 * "touchback". Activity lifecycle callbacks keep the held activity and its focus flag current.
 * Forwarders drop events while no listener or activity is held. Subclasses supply branding and
 * role details through the abstract getters.
 */
package com.ixverix.dittosenderlib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spanned;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixverix.javautilities.CpuUsage;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;

abstract public class DittoApplication extends Application implements DittoListener, DittoWrapperListener, Application.ActivityLifecycleCallbacks  {
    private static final String TAG = "DT-App";

    /**
     * Created in begin() and set back to null in end(), so callers between those points see a live
     * hub.
     */
    private Ditto ditto;
    /**
     * A self reference that is set only between begin() and end(); getDittoApplication returns
     * null outside that window.
     */
    private DittoApplication application;
    /**
     * At most one activity is held at a time; setDittoActivity enforces this.
     */
    private DittoActivity activity;
    private DittoTouchback touchback;
    private DittoService service;
    private DittoWrapper wrapper;
    private Preferences preferences;
    /**
     * Created lazily by the focus setter and getter; onCreate resets it to null, and reading it
     * then yields false.
     */
    private AtomicBoolean isActivityFocused;
    /**
     * Starts as true and changes only in turnScreen.
     */
    private AtomicBoolean screen;
    private Class<?> activityClass;
    /**
     * The held activity, set only after its registration with Ditto succeeds and cleared when it
     * is released.
     */
    private DittoApplicationListener listener;

    private DittoLock lock;

    private ConnectionState connectionState;

    public DittoApplication() {
        // Loaded in the constructor so the native library is present before onCreate runs; a
        // missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("ssp-client");

        lock = new DittoLock();
        // Updated only by wrapperChangedState.
        connectionState = ConnectionState.DISCONNECTED;
        screen = new AtomicBoolean(true);
    }

    public Ditto getDitto() {
        return this.ditto;
    }

    public DittoService getDittoService() {
        return this.service;
    }

    public DittoCapture getDittoCapture() {
        return this.ditto.getDittoCapture();
    }

    public DittoActivity getDittoActivity() {
        return this.activity;
    }

    public DittoWrapper getDittoWrapper() {return this.wrapper;}

    public DittoApplication getDittoApplication() {
        return this.application;
    }

    public Class<?> getDittoHandlerClass() {
        return DittoApplication.class; }
    public DittoHandlerType getType() {
        return DittoHandlerType.DittoApplication; }

    public void begin() {
        this.ditto = new Ditto(this);
        this.ditto.setListener(this);
        this.ditto.begin();

        Logger.i(TAG, "!!! APPLICATION BEGIN !!!");

        this.application = this;

        // The application is registered only after the hub's own begin() has run.
        this.ditto.register(this.application);

        String processName = Utilities.getProcessName(this, android.os.Process.myPid());
        // In the touchback process getDittoWrapper returns null, so wrapper-based calls such as
        // forgetEverything rely on running in the other process.
        if (!processName.contains("touchback")) {
            this.wrapper = new DittoWrapper(getApplicationContext());
            this.wrapper.setListener(this);
            this.wrapper.setup();
            this.touchback = null;
        }
        else {
            this.wrapper = null;
            this.touchback = new DittoTouchback(getApplicationContext());
        }
    }
    /**
     * Tears down in the reverse order of begin(): the process helper first, then the application
     * registration, then the hub.
     */
    public void end() {
        Logger.i(TAG, "!!! APPLICATION END !!!");

        if (this.wrapper != null) {
            this.wrapper.end();
            this.wrapper = null;
        }

        if (this.touchback != null) {
            this.touchback.end();
            this.touchback = null;
        }

        // Unregistering must happen before the self reference is cleared, because the field itself
        // is passed here.
        this.ditto.unregister(this.application);
        this.application =  null;

        this.ditto.end();
        this.ditto = null; }

    public void onCreate() {
        super.onCreate();

        this.preferences = new Preferences(this);
        // Each process start begins with an empty active fragment and room code.
        this.preferences.setActiveFragment("");
        this.preferences.setRoomCode("");

        this.isActivityFocused = null;
        this.activityClass = null;
        this.ditto = null;
        this.activity = null;
        this.service = null;

        // Registered before begin() so activities created afterwards reach the lifecycle callbacks
        // below.
        this.registerActivityLifecycleCallbacks(this);

        begin();
    }
    public void onTerminate() {
        this.preferences.setActiveFragment("");
        this.preferences.setRoomCode("");

        end();

        this.unregisterActivityLifecycleCallbacks(this);

        super.onTerminate(); }

    public Looper getMainLooper() {
        return super.getMainLooper(); }

    public Class<?> getDittoActivityClass() { return this.activityClass; }
    /**
     * Rules: the same activity is a no-op that returns true. Replacing a held activity with
     * another returns false. Null releases the held one and the listener. The class, listener and
     * focus flag are set only when registering the new activity succeeds.
     */
    public boolean setDittoActivity(DittoActivity dittoActivity) {
        if (this.activity == dittoActivity)
            return true;
        else {
            if (this.activity != null && dittoActivity != null)
                return false;
            else {
                if (dittoActivity == null) {
                    // Reaching here with null means an activity is held, because equal references
                    // returned above, so this always unregisters a real activity.
                    this.ditto.unregister(this.activity);
                    this.listener = null;
                }

                this.activity = dittoActivity;

                // If registration fails, the activity stays stored but gets no listener, class or
                // focus, and the method still returns true.
                if (this.activity != null && this.ditto.register(this.activity)) {
                    // Core readings are only logged and are not kept.
                    float[] coreUtilizations = CpuUsage.readCores();

                    for (int i = 0; i != coreUtilizations.length; ++i) {
                        Logger.d(TAG, "Core @ " + i + " / " + coreUtilizations.length + " = " + coreUtilizations[i]);
                    }

                    this.activityClass = this.activity.getClass();
                    this.listener = this.activity;
                    this.setIsActivityFocused(true);
                    this.activity.setDittoApplication(this);
                }

                return true;
            }
        }
    }

    /**
     * Registration moves only when a service was already held. For example, the first call with S1
     * just stores it. A later call with S2 unregisters S1 and registers S2.
     */
    public void setDittoService(DittoService service) {
        boolean v;

        // The assignment inside the condition records whether a service was held before the field
        // is overwritten.
        if (v = this.service != null) {
            this.ditto.unregister(this.service);
        }

        this.service = service;

        if (v) {
            this.ditto.register(this.service);
        }
    }
    public void setIsActivityFocused(boolean isActivityFocused) {
        if (this.isActivityFocused == null) {
            this.isActivityFocused = new AtomicBoolean(false);
        }
        this.isActivityFocused.set(isActivityFocused); }
    public boolean getIsActivityFocused() {
        if (this.isActivityFocused == null) {
            this.isActivityFocused = new AtomicBoolean(false);
        }
        return this.isActivityFocused.get();
    }

    /**
     * Reflects the last turnScreen result, not a live display query.
     */
    public boolean getIsScreenTurnedOn() { return this.screen.get(); }
    public boolean getIsScreenTurnedOff() { return !this.screen.get(); }

    /**
     * Clears wrapper state and the stored room code and fragment. If no activity is held, it stops
     * DittoService through an intent; otherwise the activity stops it and finishes. It returns
     * true on both paths.
     */
    public boolean stopFromNotification() {
        this.forgetEverything();

        getPreferences().setRoomCode("");
        getPreferences().setActiveFragment("");

        if (this.activity == null) {
            Intent serviceIntent = new Intent(this, DittoService.class);

            stopService(serviceIntent);

            return true;
        }

        this.activity.stopService();
        // With no active fragment, the finishing activity's onPause saves no screen to restore.
        this.activity.setActiveFragment(null);
        this.activity.finish();
        return true;
    }
    public boolean turnScreen() {
        Display display;

        // Both early exits below leave the screen flag unchanged and notify nobody.
        display = getDisplay();

        if (display == null)
            return false;

        if (this.listener == null)
            return false;

        // Any state other than STATE_OFF, such as a dozing display, counts as on.
        if (display.getState() != Display.STATE_OFF) {
            screen.set(true);

            this.listener.onTurnOnScreen();
        } else {
            screen.set(false);

            this.listener.onTurnOffScreen();
        }

        return true;
    }
    public Display getDisplay() { return ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    }
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof DittoActivity) {
            // Only the first DittoActivity created while none is held is adopted; later ones are
            // ignored until the held one is destroyed.
            if (this.activity == null) {
                setDittoActivity((DittoActivity) activity);
            }
        }
    }
    public void onActivityStarted(Activity activity) {

    }
    public void onActivityResumed(Activity activity) {
        if (activity instanceof DittoActivity) {
            // Focus follows resume and pause of the held activity only.
            if (activity == this.activity) {
                setIsActivityFocused(true);
            }
        }
    }
    public void onActivityPaused(Activity activity) {
        if (activity instanceof DittoActivity) {
            if (activity == this.activity) {
                setIsActivityFocused(false);
            }
        }
    }
    public void onActivityStopped(Activity activity) {

    }
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof DittoActivity) {
            if (activity == this.activity) {
                // Releases the held activity and clears the listener, so listener-based forwarders
                // go quiet until another activity is adopted.
                setDittoActivity(null);
            }
        }
    }
    public void showMessage (String text)
    {
        if (getIsActivityFocused())
        {
            final String finalText = text;
            // Captured before posting so the toast uses the activity held at call time, even if
            // the field changes before the runnable runs.
            final DittoActivity finalActivity = this.activity;

            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(finalActivity, finalText, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    public Preferences getPreferences() { return this.preferences; }

    public void wrapperChangedState (DittoWrapper wrapper, ConnectionState oldState, ConnectionState newState) {
        // Stored even when unchanged; only a real change posts a UI refresh.
        this.connectionState = newState;
        if (oldState.equals(newState))
            return;

        // The refresh is posted to the main looper, so updateUI runs on the main thread whatever
        // thread calls this.
        new Handler(getDittoApplication().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DittoActivity activity = DittoApplication.this.getDittoActivity();

                if (activity != null) {
                    DittoFragment fragment = activity.getActiveFragment();

                    if (fragment != null) {
                        // Only a ShareScreenFragment is refreshed; the handler-class check guards
                        // the cast.
                        if (Utilities.checkCompatibility(fragment.getDittoHandlerClass(), ShareScreenFragment.class)) {
                            ShareScreenFragment shareFragment = (ShareScreenFragment) fragment;

                            // Reads the field when the runnable runs, so two quick changes both
                            // show the latest state.
                            shareFragment.updateUI(DittoApplication.this.connectionState, false);
                        }
                    }
                }
            }
        });
    }

    /**
     * The room code is not passed on; the listener only learns that the config arrived.
     */
    public void gotConfigForRoomCode(String code) {
        if (this.listener == null) {
            return;
        }

        this.listener.onGotConfigForRoomCode();
    }

    public void gettingConfigForRoomCode(String code) {
        if (this.listener == null) {
            return;
        }

        this.listener.onGettingConfigForRoomCode();
    }

    public void roomCodeConfigError(RoomError error) {
        if (this.listener == null) {
            return;
        }

        this.listener.onRoomCodeConfigError(error);
    }

    public void badIPAddress(DirectConnectError error) {
        if (this.listener == null) {
            return;
        }

        this.listener.onBadIPAddress(error);
    }

    public void badQuickConnectCode(DirectConnectError error) {
        if (this.listener == null) {
            return;
        }

        this.listener.onBadQuickConnectCode(error);
    }

    public void badQRCode(DirectConnectError error) {
        if (this.listener == null) {
            return;
        }

        this.listener.onBadQRCode(error);
    }

    public void failsSSPNegotiation(DirectConnectError error) {
        if (this.listener == null) {
            return;
        }

        this.listener.onFailsSSPNegotiation(error);
    }

    public void cacheLimitError(DirectConnectError error) {
        if (this.listener == null) {
            return;
        }

        this.listener.onCacheLimitError(error);
    }

    /**
     * This is the one forwarder that logs a warning when no listener is held.
     */
    public void didStop() {
        Logger.i(TAG, "Did Stop");

        if (this.listener == null) {
            Logger.w(TAG, "Did Stop Without Listener");

            return; }

        this.listener.onDidStop(); }

    public void didConnect() {
        if (this.listener == null) {
            return;
        }
        this.listener.onDidConnect(); }
    public void didNotConnect() {
        if (this.listener == null) {
            return;
        }

        this.listener.onDidNotConnect(); }

    /**
     * These three forward straight to the held activity, so they work even if its registration
     * failed and no listener was set.
     */
    public void didNetworkChange() {
        if (this.activity == null) {
            return; }
        this.activity.didNetworkChange(); }

    public void onLastActivity(long milliseconds) {
        if (this.activity == null) {
            return; }

        this.activity.onLastActivity(milliseconds); }

    public void onEnterPassword() {

    }

    public void onWantPassword() {

    }

    public void onUpdateRequirement(String updateMessage) {
        if (this.activity == null) {
            return; }
        this.activity.onUpdateRequirement(updateMessage); }

    public void onGainedHandler(@NonNull DittoHandler handler) {
        Logger.i(TAG, "Gained a handler (" + Utilities.getIdentifier(handler) + ")...");
    }

    public void onGainedThread(@NonNull DittoThread thread) {
        Logger.i(TAG, "Gained a thread (" + Utilities.getIdentifier(thread) + ")...");
    }

    public void onKill(@Nullable DittoHandler ditto) {
    }

    public void onKill(@Nullable DittoThread thread) {
    }

    public void onHandlerRegistrationFailure(@NonNull DittoHandler handler) {
    }

    public void onHandlerUnregistrationFailure(@NonNull DittoHandler handler) {
    }

    /**
     * Ignored while the activity is focused. Otherwise, a failure of the capture thread, matched
     * by its tag, clears state, stops the service and returns to the room connection screen. Any
     * exception thrown there, including one from a missing activity, is printed and swallowed.
     */
    public void onThreadRegistrationFailure(@NonNull DittoThread thread) {
        if (this.getIsActivityFocused()) {
            return;
        }

        if (DittoCapture.getTag().equals(thread.toString())) {
            try {
                this.forgetEverything();

                this.getDittoActivity().stopService();
                this.getDittoActivity().showRoomConnectionFragment(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onThreadUnregistrationFailure(@NonNull DittoThread thread) {
    }

    public void onLostHandler(@NonNull DittoHandler handler) {
        Logger.i(TAG, "Lost a handler (" + Utilities.getIdentifier(handler) + ")...");
    }

    public void onLostThread(@NonNull DittoThread thread) {
        Logger.i(TAG, "Lost a thread (" + Utilities.getIdentifier(thread) + ")...");

    }
    /***
     *  BEGIN: Lock interface, delegated to the DittoLock
     **/
    public void lock() { this.lock.lock(); }
    @Deprecated
    public void lockInterruptibly() throws InterruptedException { this.lock.lockInterruptibly(); }
    @Deprecated
    public boolean tryLock() { return this.lock.tryLock(); }
    @Deprecated
    public boolean tryLock(long l, @NonNull TimeUnit timeUnit) throws InterruptedException { return this.lock.tryLock(l, timeUnit); }
    public void unlock() { this.lock.unlock(); }
    @Deprecated
    @NonNull
    public Condition newCondition() { return this.lock.newCondition(); }
    /** END **/

    public String getVersionString() {
        // Formats the subclass name for its role, its version and the build code into the
        // version_string resource.
        return getString(R.string.version_string, getName(), this.getVersion(), String.valueOf(Constants.BUILD_CODE));
    }

    public boolean getQR() {
        // Non-short-circuit & evaluates both sides; the feature is on only when the constant is
        // set and the build is not vanilla.
        return Constants.QR_USAGE & !this.getVanilla();
    }
    /**
     * Same rule as getQR, using the customization constant.
     */
    public boolean getCustomization() {
        return Constants.CUSTOMIZATION_USAGE & !this.getVanilla();
    }

    protected String getName() {
        return this.getName(this.getRole());
    }

    abstract protected DittoRole getRole();
    abstract protected String getName(DittoRole sender);
    abstract protected String getAddress();
    abstract protected String getVersion();
    abstract protected Spanned getAbout();
    abstract protected Drawable getLogo();
    abstract protected boolean getVanilla();

    abstract protected String getDisconnectedReceiver();
    abstract protected String getInvalidReceiver();
    abstract protected String getStoppedReceiver();

    abstract protected Integer getNotificationIcon();

    /**
     * Clears the wrapper's stored state and the persisted room code; it needs the wrapper, so it
     * works only outside the touchback process.
     */
    public void forgetEverything() {
        this.getDittoWrapper().forgetEverything();
        this.getDittoApplication().getPreferences().setRoomCode("");
    }

    public String getReportLocation() {
        // Reports go to a folder named Smart under external storage.
        return Environment.getExternalStorageDirectory() + File.separator + "Smart";
    }
}
