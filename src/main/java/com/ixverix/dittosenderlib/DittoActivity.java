/*
 * Base Android activity for the sender app. It hosts one Ditto fragment at a time in the fragment
 * slot, forwards service, network, gesture and alert events to that fragment, and starts, binds
 * and stops DittoService. onCreate links the application, lets the subclass set its layout and
 * then runs begin, which wires the network watcher, gestures, the alert cache and a wrapping
 * window callback; onDestroy undoes this through end. Fragment swaps are posted through
 * DittoFragmentShower, which ends the old fragment before it installs the new one and makes it the
 * listener. onResume and onPause restore or save the active fragment type and bind or unbind the
 * service, and a stats-capture toolbar with an options menu drives report gathering and a timer
 * that fades the toolbar out.
 */
package com.ixverix.dittosenderlib;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toolbar;

import com.ixverix.dittobarcodes.BarcodeReader;
import com.ixverix.dittobarcodes.HuaweiBarcodeReader;
import com.ixverix.dittoreports.ReportGraph;
import com.ixverix.dittosenderlib.ui.Alert;
import com.ixverix.dittosenderlib.ui.AlertListener;
import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.dittosenderlib.ui.SimpleAlert;
import com.ixverix.javautilities.StatsCaptureReport;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract: a subclass supplies only the layout through setContentView. The activity implements
 * the listed listener interfaces itself, so it can be passed as the listener to fragments, the
 * service, alerts, gestures, the toolbar and the window callback.
 */
public abstract class DittoActivity extends FragmentActivity implements
        DittoWindowCallbackListener,
        DittoApplicationListener,
        DittoFragmentListener,
        DittoServiceListener,
        ServiceBinder,
        NetworkStatusListener,
        AlertListener,
        GesturesListener,
        Toolbar.OnMenuItemClickListener,
        ActionBar.OnMenuVisibilityListener {

    // Dev //
    private static final String TAG = "DT-Activity";
    /**
     * Intent extra key for the scanned QRCode read back under BARCODE_READER_CODE.
     */
    public static final String QRCODE_RESULT = "SCAN_RESULT";

    // Misc //
    private Toolbar fakeToolbar;
    private AtomicInteger networkChanges;

    // UI //
    private DittoApplication dittoApplication;
    /**
     * Holds this same activity, set in commonOnCreate. It is passed as context or listener where
     * code runs inside anonymous classes.
     */
    private DittoActivity that;
    /**
     * The fragment currently in the slot. Apart from the null set in commonOnCreate, it is written
     * through setActiveFragment, which the posted DittoFragmentShower runner calls after its
     * transaction commits. It therefore lags a showFragment call until that post runs.
     */
    protected DittoFragment activeFragment;
    /**
     * Becomes the same object as activeFragment whenever setActiveFragment runs. begin sets it to
     * null, and the service callbacks below drop their event while it is null, for example before
     * the first fragment is shown.
     */
    private DittoActivityListener listener;
    /**
     * Set from the fragments' begin and end callbacks. When the reference changes, the new
     * fragment gets this activity as its listener.
     */
    private RoomConnectionFragment roomConnectionFragment;
    private ShareScreenFragment shareScreenFragment;
    /**
     * Looked up in begin from the subclass layout and cleared in end, so it is null outside that
     * span.
     */
    protected FrameLayout root;
    protected FrameLayout slot;
    /**
     * Non-null while the about alert is open. While it is set, touch gestures and a second about
     * alert are blocked, and the back key dismisses the alert instead of navigating.
     */
    private Alert about;
    /**
     * Set when the options menu opens, and set back to null once a handled item has done its work.
     * onMenuVisibilityChanged reads it to choose between restarting the toolbar timer and hiding
     * the toolbar at once.
     */
    private Menu menu;

    // Gestures //
    private  Gestures gestures;

    // Service //
    private DittoServiceConnector serviceConnection;
    /**
     * Created on first use by the getter or setter. It is true from a service connect or
     * onServiceBound until an unbind, onServiceUnbound or a disconnect.
     */
    private AtomicBoolean isServiceBound;

    // Network //
    private NetworkStatus networkStatus;
    /**
     * Broadcast receiver used only up to API 21, where begin registers it for connectivity
     * changes; end unregisters it.
     */
    private NetworkStatusReceiver networkReceiver;

    // Alert //
    private LockableList<AlertShower> alerts;
    /**
     * Count of open network error dialogs. The dialog is shown only when this is 0, and its OK
     * button decrements it, so one is on screen at a time.
     */
    private int dialog_count = 0;

    // Statistics Capture //
    private boolean isCapturingStats;

    // Window //
    private Window.Callback androidWindowCallback;
    /**
     * Wrapper installed as the window's callback. androidWindowCallback keeps the platform
     * callback it replaced, so that end and the toolbar methods can put it back.
     */
    private DittoWindowCallback dittoWindowCallback;
    /**
     * Set true at the end of onResume and false at the start of onPause.
     */
    private AtomicBoolean isForeground;

    /**
     * The platform onCreate must run before the shared setup, which looks up views and changes the
     * window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Create app //
        super.onCreate(savedInstanceState);
        // commonOnCreate is private, so subclasses shape setup through setContentView and through
        // the begin and end methods.
        this.commonOnCreate(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {

        // Create app //
        // The one-argument form: the platform's two-argument one would call this class's
        // onCreate(Bundle) too, and commonOnCreate would run twice.
        super.onCreate(savedInstanceState);
        this.commonOnCreate(savedInstanceState, persistentState);
    }

    /**
     * Detaches this activity from the application, then runs end to release receivers and
     * callbacks; super.onDestroy is called last.
     */
    @Override
    protected void onDestroy() {

        // End logic //
        if(this.dittoApplication != null) {
            this.dittoApplication.setDittoActivity(null);
        }
        // end restores the platform window callback and unregisters the receiver before
        // super.onDestroy runs.
        this.end();
        super.onDestroy();
    }

    /**
     * The one-argument path runs the same setup with no persistent state.
     */
    private void commonOnCreate(@Nullable Bundle savedInstanceState) {
        this.commonOnCreate(savedInstanceState, null);
    }

    /**
     * Called from commonOnCreate after the application link is set and before begin. The layout it
     * sets should hold R.id.root and R.id.fragment_slot, which begin casts from findViewById, and
     * R.id.toolbar for the stats toolbar.
     */
    protected abstract void setContentView();

    /**
     * Order matters here. The application link comes first because begin reads its about text, and
     * the content view comes before begin because begin finds views in it. The persistent state
     * argument is not read.
     */
    private void commonOnCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {

        // Prepare application //
        this.setDittoApplication();
        this.setContentView();
        // Created before begin and before the lifecycle callbacks that set it.
        this.isForeground = new AtomicBoolean(false);

        // Default values //
        this.serviceConnection = null;
        // These fields are reset before begin, so begin always builds a new NetworkStatus and, on
        // API 21 and below, a new receiver.
        this.activeFragment = null;
        this.about = null;
        this.that = this;
        this.networkStatus = null;
        this.networkReceiver = null;
        this.menu = null;
        this.isCapturingStats = false;

        // Start logic //
        this.begin();

        // Prepare strict mode policy //
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

            // Permit all thread operations //
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            // setThreadPolicy applies to the calling thread, here the UI thread. permitAll turns
            // off every StrictMode thread check on it, so disk or network calls made there are not
            // flagged.
            StrictMode.setThreadPolicy(policy);
        }

        // Prepare placeholder toolbar //
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

            // Placeholder action bar for older versions //
            this.fakeToolbar = new Toolbar(this);
        }
        else {

            // No placeholder needed //
            this.fakeToolbar = null;
        }
    }

    /**
     * Installs a fragment as both the active fragment and the listener. A null fragment is logged
     * and still stored, which also clears the listener, so service events are dropped until
     * another fragment arrives.
     */
    public void setActiveFragment(DittoFragment fragment) {

        // Notify of new fragment //
        if(fragment == null) {

            // Ruh-roh //
            Logger.w(DittoActivity.TAG, "New null active fragment...");
        }
        else {

            // Ready fragment //
            fragment.setListener(this);
            // onShow runs after setListener, so the fragment can already call back into this
            // activity; its begin call comes later, from DittoFragmentShower.
            fragment.onShow();
        }
        this.activeFragment = fragment;
        this.listener = fragment;
    }
    public DittoFragment getActiveFragment() { return this.activeFragment; }

    /**
     * Passes touch events to the gesture detector. Events are ignored while the about alert is
     * open, when begin built no gestures because checkEmptyStringError flagged the about text, or
     * when the event is null.
     */
    public void onTouch(MotionEvent event) {

        // Hammer time //
        if (this.about != null)
            return;

        // Invalid state //
        if (this.gestures == null)
            return;

        // Bad hands //
        if (event == null)
            return;

        // Stay still //
        this.gestures.onTouchEvent(event);
    }

    /**
     * Called after a permission request is answered
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // AUDIO_RECORD_CODE ends in a connect on the Ditto service, and WRITE_CODE starts report
        // gathering, continuing the menu flow. Any false result logs an error, and
        // AUDIO_RECORD_CODE and WRITE_CODE then show an alert; AUDIO_RECORD_CODE also stops the
        // service.
        boolean result = false;

        // Handshake request result //
        try {
            // For the audio code, result is true only when a Ditto service exists and its connect
            // call returns true. A null service leaves result false, which leads to the failure
            // alert and the service stop below.
            if (requestCode == Constants.AUDIO_RECORD_CODE) {

                // AudioRecord required //
                if (Boolean.parseBoolean("false") == true) {

                    // Backstop //
                    for (int i = 0; i != permissions.length; i++) {

                        // Backstop //
                        if (i >= grantResults.length)
                            break;

                        // Verify result //
                        if (Utilities.checkEquality(permissions[i], Manifest.permission.RECORD_AUDIO)) {

                            // Check result //
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                                // Backstop //
                                if (this.getDittoService() != null)
                                    result = this.getDittoService().connect();
                                break;
                            }
                        }
                    }
                } else {

                    // Backstop //
                    if (this.getDittoService() != null)
                        result = this.getDittoService().connect();
                }
            } else if (requestCode == Constants.WRITE_CODE) {

                // Backstop //
                for (int i = 0; i != permissions.length; i++) {

                    // Backstop //
                    if (i >= grantResults.length)
                        break;

                    // Verify result //
                    if (Utilities.checkEquality(permissions[i], Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        // Check result //
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                            // Initialize report directory //
                            String reportPath = this.getDittoApplication().getReportLocation();
                            // This is the same start sequence as the start_gathering_reports menu
                            // item, reached here once the write permission is granted: create the
                            // report directory if it is missing, clear the old reports, then start
                            // gathering into that location.
                            File reportDirectory = new File(reportPath);

                            // Verify report directory existence //
                            if (reportDirectory.exists() == false) {

                                // Try to create directory //
                                if (reportDirectory.mkdirs() == true)
                                    Logger.i(DittoActivity.TAG, "Report directory \"" + reportPath + "\" created!");
                                else
                                    Logger.e(DittoActivity.TAG, "Report directory \"" + reportPath + "\" not created!");
                            } else {

                                // Excellent //
                                Logger.d(DittoActivity.TAG, "Report directory \"" + reportPath + "\" exists!");
                            }

                            // Backstop //
                            this.getDittoWrapper().clearReports();
                            // A false start leaves result false, which logs a failure and shows
                            // START_GATHERING_REPORTS_FAIL below. The break stops the scan at the
                            // first granted WRITE_EXTERNAL_STORAGE entry, whether or not the start
                            // succeeded.
                            if (this.getDittoWrapper().startGatheringReports(this.getDittoApplication().getReportLocation()) == true) {

                                // Show message //
                                this.isCapturingStats = true;
                                // menu is cleared before the options menu closes, so
                                // onMenuVisibilityChanged hides the toolbar at once instead of
                                // restarting its timer.
                                this.getDittoApplication().showMessage(this.getString(R.string.started_gathering_reports));
                                this.menu = null;
                                this.closeOptionsMenu();
                                result = true;
                            }
                            break;
                        }
                    }
                }
            }

            // Read result //
            if (result == true) {

                // Success //
                Logger.d(DittoActivity.TAG, "Permission request success (" + requestCode + ")!");
            } else {

                // Failure //
                Logger.e(DittoActivity.TAG, "Permission request failure (" + requestCode + ")!");

                // Diverge by request code //
                switch (requestCode) {
                // The alert goes through runOnUiThread because AlertShower is a Runnable. The
                // service is stopped after the alert.
                case Constants.AUDIO_RECORD_CODE: {

                    // Backstop //
                    this.runOnUiThread(new AlertShower(this.getDittoActivity().getSupportFragmentManager(),
                            "AUDIO_RECORD_PERMISSION_ACQUIRE_FAIL",
                            this.getString(R.string.permission_error),
                            this.getString(R.string.audio_record_permission_acquire_fail),
                            ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                            null,
                            this.getString(R.string.okay),
                            "",
                            false));

                    // Backstop //
                    this.stopService();
                }
                break;
                // This alert is shown both when the permission was refused and when gathering
                // failed to start after it was granted.
                case Constants.WRITE_CODE: {

                    // Backstop //
                    this.runOnUiThread(new AlertShower(this.getDittoActivity().getSupportFragmentManager(),
                            "START_GATHERING_REPORTS_FAIL",
                            this.getString(R.string.stats_error),
                            this.getString(R.string.start_gathering_reports_failure),
                            ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                            null,
                            this.getString(R.string.okay),
                            "",
                            false));
                }
                break;
                }
            }
        } catch (Exception exception) {

            // Print an exception //
            exception.printStackTrace();
        }
    }

    /**
     * BARCODE_READER_CODE hands a scanned QRCode to the room connection fragment, only while it is
     * active. REQUEST_MEDIA_PROJECTION_CODE goes to the capture handler, and a rejected result
     * stops the service. REPORT_GRAPH_CODE is the return from the report graph and always counts as
     * success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Unknown request codes leave this false and only log a failure.
        boolean result = false;

        // Diverge by request //
        switch(requestCode) {
            // A null data intent, or an active fragment that is no longer the room connection
            // screen, leaves result false and logs a failure. Otherwise the result is whatever
            // onBarcodeRead returns.
            case Constants.BARCODE_READER_CODE: {

                // Backstop //
                if (data != null) {

                    // Backstop //
                    if (this.checkActiveFragmentClass(RoomConnectionFragment.class)) {

                        // Backstop //
                        result = ((RoomConnectionFragment) this.getActiveFragment()).onBarcodeRead(data.getParcelableExtra(DittoActivity.QRCODE_RESULT));
                    }
                }
            }
            break;
            // The capture handler receives the raw request code, result code and intent. When it
            // reports failure, the service is stopped. If there is no capture handler, result
            // stays false.
            case Constants.REQUEST_MEDIA_PROJECTION_CODE: {

                // Backstop //
                if (this.getDittoCapture() != null) {

                    // Backstop //
                    result = this.getDittoCapture().onActivityResult(requestCode, resultCode, data);
                    if (result == false) {

                        // Backstop //
                        this.stopService();
                    }
                }
            }
            break;
            // Any return from the report graph, including a back press, counts as success.
            case Constants.REPORT_GRAPH_CODE: {

                // Success //
                result = true;
            }
            break;
        }

        // Read result //
        if (result == true) {

            // Success //
            Logger.d(DittoActivity.TAG, "Activity result success (" + requestCode + " " + resultCode + ")!");
        } else {

            // Failure //
            Logger.e(DittoActivity.TAG, "Activity result failure (" + requestCode + " " + resultCode + ")!");
        }
    }

    /**
     * Alerts stored through cacheAlert are replayed when the window regains focus. A focus loss
     * returns at once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Backstop //
        if (hasFocus == false)
            return;

        // Lock alert list //
        this.alerts.lock();
        // The lock is held for the whole replay and clear, so cacheAlert calls from other threads
        // wait and cannot add an alert between the loop and the clear.
        try {
            // Each non-null alert goes through runOnUiThread, which runs it immediately here
            // because focus callbacks arrive on the UI thread. The list is emptied afterwards, so
            // a later focus gain does not show the same alerts again.
            for (int i = 0; i != this.alerts.size(); i++) {

                // Backstop //
                AlertShower alert = alerts.get(i);
                if (alert != null) {

                    // Show alert //
                    this.runOnUiThread(alert);
                }
            }

            // Clear alert list //
            this.alerts.clear();
        } catch (Exception exception) {

            // Print an exception //
            exception.printStackTrace();
        } finally {

            // Unlock alert list //
            this.alerts.unlock();
        }
    }

    /**
     * Returning true makes the platform show the inflated toolbar_menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Set menu from XML //
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    /**
     * super.onPanelClosed runs only when an action bar exists. On API 23 and below, the action bar
     * is first compared by reference with the placeholder toolbar, and a match returns early.
     */
    @Override
    public void  onPanelClosed(int featureId, Menu menu) {

        // Backstop //
        ActionBar actionBar = this.getActionBar();
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

            // Ignore the placeholder toolbar //
            if((Object) actionBar == this.fakeToolbar)
                return;
        }
        if(actionBar == null)
            return;
        super.onPanelClosed(featureId, menu);
    }

    /**
     * Keeps the open menu. onMenuVisibilityChanged later checks whether it is still set to decide
     * how the toolbar is hidden.
     */
    @Override
    public boolean onMenuOpened(int featureId, @NonNull Menu menu) {

        // Backstop //
        this.menu = menu;
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Toolbar items go through onMenuItemClick first; only items it does not handle fall through
     * to the platform.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Backstop //
        boolean result = this.onMenuItemClick(item);
        if (result == false)
            return super.onOptionsItemSelected(item);
        else
            return result;
    }

    /**
     * While the menu is shown, the toolbar timer is stopped. On close, a non-null menu means no
     * handled item cleared it, so the timer restarts with TOOLBAR_TIMER_DURATION. A null menu
     * means an item already ran, so toolbarTimer is run through Ditto to fade and hide the toolbar
     * without waiting.
     */
    @Override
    public void onMenuVisibilityChanged(boolean isVisible) {

        // Menu on - toolbar off //
        if (isVisible == true) {

            // Backstop //
            this.getDittoWrapper().stopToolbarTimer();
        }
        else {

            // Start immediately //
            if(this.menu != null)
                this.getDittoWrapper().startToolbarTimer(Constants.TOOLBAR_TIMER_DURATION);
            else
                this.getDitto().run(new Runnable() {
                    @Override
                    public void run() {

                        // Backstop //
                        DittoActivity.this.toolbarTimer();
                    }
                });
        }
    }

    /**
     * Handles the four toolbar items and returns true for each, even when the action fails and an
     * alert is shown; any other id returns false. An exception is printed, and the result reached
     * so far is returned.
     */
    @Override
    public boolean onMenuItemClick(android.view.MenuItem item) {

        boolean result = false;

        // Backstop //
        if (item == null) {

            // Do the must //
            Logger.w(DittoActivity.TAG, "Null menu item?");
            return false;
        }

        try {

            // Activate reports //
            if (item.getItemId() == R.id.start_gathering_reports) {
                // Without the permission, WRITE_CODE is sent, and onRequestPermissionsResult
                // finishes the start.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    // Initialize report directory //
                    String reportPath = this.getDittoApplication().getReportLocation();
                    // The directory is created only if it is missing. A failed mkdirs is logged,
                    // but gathering is still tried at the same path.
                    File reportDirectory = new File(reportPath);

                    // Verify report directory existence //
                    if (reportDirectory.exists() == false) {

                        // Try to create directory //
                        if (reportDirectory.mkdirs() == true)
                            Logger.i(DittoActivity.TAG, "Report directory \"" + reportPath + "\" created!");
                        else
                            Logger.e(DittoActivity.TAG, "Report directory \"" + reportPath + "\" not created!");
                    } else {

                        // Excellent //
                        Logger.d(DittoActivity.TAG, "Report directory \"" + reportPath + "\" exists!");
                    }

                    // Backstop //
                    this.getDittoWrapper().clearReports();
                    // clearReports runs just before this, so each start begins from an empty set.
                    // On success the stats flag is set and the menu is cleared, so the toolbar
                    // hides as soon as the menu closes.
                    if (this.getDittoWrapper().startGatheringReports(this.getDittoApplication().getReportLocation()) == true) {

                        // Show message //
                        this.isCapturingStats = true;
                        // showMessage reports the start, and the options menu is then closed with
                        // menu already null.
                        this.getDittoApplication().showMessage(this.getString(R.string.started_gathering_reports));
                        this.menu = null;
                        this.closeOptionsMenu();
                    }
                    else {

                        // Backstop //
                        this.runOnUiThread(new AlertShower(getDittoActivity().getSupportFragmentManager(),
                                "START_GATHERING_REPORTS_FAIL",
                                this.getString(R.string.stats_error),
                                this.getString(R.string.start_gathering_reports_failure),
                                ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                                null,
                                this.getString(R.string.okay),
                                "",
                                false));
                    }
                } else {

                    // Backstop //
                    ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Constants.WRITE_CODE);
                }
                // This is also true when only the permission request was sent, so the platform
                // does not handle the item itself; onRequestPermissionsResult finishes the start
                // later.
                result = true;
            }

            // Deactivate reports //
            else if (item.getItemId() == R.id.stop_gathering_reports) {
                // On success the stats flag is cleared and the menu is cleared as above. On
                // failure the flag keeps its value and an alert is shown.
                if (this.getDittoWrapper().stopGatheringReports() == true) {

                    // Show message //
                    this.isCapturingStats = false;
                    this.getDittoApplication().showMessage(this.getString(R.string.stopped_gathering_reports));
                    this.menu = null;
                    this.closeOptionsMenu();
                }
                else {

                    // Backstop //
                    this.runOnUiThread(new AlertShower(getDittoActivity().getSupportFragmentManager(),
                            "STOP_GATHERING_REPORTS_FAIL",
                            this.getString(R.string.stats_error),
                            this.getString(R.string.stop_gathering_reports_failure),
                            ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                            null,
                            this.getString(R.string.okay),
                            "",
                            false));
                }
                result = true;
            }

            // View reports //
            else if (item.getItemId() == R.id.view_reports) {

                // Backstop //
                this.menu = null;
                // The menu is closed before any graph launch or alert, so the toolbar hides
                // whatever the outcome.
                this.closeOptionsMenu();

                // QA Usage Only! //
                if(Constants.QA_USAGE) {

                    // Query local and remote report data //
                    ArrayList<StatsCaptureReport> localReports = this.getDittoWrapper().getLocalStatsCaptureReports();
                    // Both lists must be non-null and at least one must have entries. For example,
                    // three local reports and zero remote ones still open the graph, while two
                    // empty lists show REPORT_GRAPH_FAIL.
                    ArrayList<StatsCaptureReport> remoteReports = this.getDittoWrapper().getRemoteStatsCaptureReports();

                    // Verify non-null state //
                    if (localReports != null && remoteReports != null && !(localReports.isEmpty() && remoteReports.isEmpty())) {

                        Intent reportGraphLaunch = DittoActivity.getReportGraphLaunch(this, localReports, remoteReports);

                        // REPORT_GRAPH_CODE is treated as a success in onActivityResult.
                        this.startActivityForResult(reportGraphLaunch, Constants.REPORT_GRAPH_CODE);
                    }
                    else {

                        // Backstop //
                        this.runOnUiThread(new AlertShower(getDittoActivity().getSupportFragmentManager(),
                                "REPORT_GRAPH_FAIL",
                                this.getString(R.string.stats_error),
                                this.getString(R.string.report_graph_failure),
                                ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                                null,
                                this.getString(R.string.okay),
                                "",
                                false));
                    }
                }
                else {

                    // Backstop //
                    this.runOnUiThread(new AlertShower(getDittoActivity().getSupportFragmentManager(),
                            "REPORT_GRAPH_DISALLOW",
                            this.getString(R.string.stats_error),
                            this.getString(R.string.report_graph_disallow),
                            ContextCompat.getColor(this.getDittoActivity(), R.color.color_error),
                            null,
                            this.getString(R.string.okay),
                            "",
                            false));
                }
                result = true;
            }

            // Close toolbar //
            else if (item.getItemId() == R.id.close_toolbar) {

                // Backstop //
                this.menu = null;
                // Closing with menu already null makes onMenuVisibilityChanged hide the toolbar at
                // once.
                this.closeOptionsMenu();
                result = true;
            }

            // Hammer time //
            if (result == false)
                this.closeOptionsMenu();
        } catch (Exception exception) {

            // Print an exception //
            exception.printStackTrace();
        }

        // Result check... //
        return result;
    }

    /**
     * Gets Ditto singleton
     * @return Retrieve Ditto singleton
     */
    public Ditto getDitto() { return Ditto.getInstance(); }

    /**
     * Gets Ditto service
     * @return gets the Ditto service from the Ditto singleton
     */
    public DittoService getDittoService() { return Ditto.getInstance().getDittoService(); }

    /**
     *
     * @return Returns the capture handler from within the Ditto singleton
     */
    public DittoCapture getDittoCapture() { return Ditto.getInstance().getDittoCapture(); }

    /**
     *
     * @return Returns the wrapper handler from within the Ditto singleton
     */
    public DittoWrapper getDittoWrapper() { return Ditto.getInstance().getDittoWrapper(); }

    /**
     *
     * @return Returns the Ditto application instance
     */
    public DittoApplication getDittoApplication() { return this.dittoApplication; }

    /**
     * Subclasses inherit this, so they also report DittoActivity.class.
     */
    @Override
    public Class<?> getDittoHandlerClass() {
        return DittoActivity.class;
    }

    /**
     * Together with getDittoHandlerClass, this identifies the activity among the Ditto handlers.
     * Fragments report their own handler classes the same way, and checkActiveFragmentClass relies
     * on that.
     */
    @Override
    public DittoHandlerType getType() {
        return DittoHandlerType.DittoActivity;
    }

    /**
     *
     * @return Returns this DittoActivity
     */
    public DittoActivity getDittoActivity() {
        return this;
    }

    /**
     * Runs once per onCreate, after the layout exists. It creates NetworkStatus if it is absent,
     * registers the legacy receiver up to API 21, builds gestures only when there is about text,
     * starts a new alert cache and wraps the window callback.
     */
    @Override
    public void begin() {
        Logger.i(DittoActivity.TAG,"!!! ACTIVITY BEGIN !!!");

        // Window configuration //
        this.root = (FrameLayout)this.findViewById(R.id.root);
        // Both lookups need views from the subclass layout; a layout without them leaves the
        // fields null.
        this.slot = (FrameLayout)this.findViewById(R.id.fragment_slot);

        // Default values //
        this.listener = null;
        this.networkChanges = new AtomicInteger(0);

        // Prepare listeners //
        if (this.networkStatus == null) {

            // Setup network status //
            this.networkStatus = new NetworkStatus(this);
            this.networkStatus.setListener(this);
            // The listener is set before start, so any report that start makes already reaches
            // this activity.
            this.networkStatus.start();
        }
        // Up to API 21, connectivity changes come through the CONNECTIVITY_ACTION broadcast. On
        // those versions updateNetworkStatus and didNetworkChange return at once, so each API
        // level uses one path.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {

            // Verify network receiver //
            if (this.networkReceiver == null) {

                // Register for network events //
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                this.networkReceiver = new NetworkStatusReceiver();

                // Backstop //
                this.registerReceiver(this.networkReceiver, intentFilter);
            }
        }

        // Prepare gestures //
        if (Utilities.checkEmptyStringError(this.that, this.getDittoApplication().getAbout()) == false) {

            // Backstop //
            this.gestures = new Gestures(this, this);
        } else {

            // In case Ditto is reused //
            this.gestures = null;
        }

        // Prepare alert data structures //
        this.alerts = new LockableList<AlertShower>();

        // Prepare window class //
        Window window = this.getWindow();
        // The platform callback is saved before it is wrapped, so that end can restore it.
        // DittoWindowCallback receives this activity both as its constructor argument and as its
        // listener.
        this.androidWindowCallback = window.getCallback();
        this.dittoWindowCallback = new DittoWindowCallback(this);
        this.dittoWindowCallback.setListener(this);
        window.setCallback(this.dittoWindowCallback);
    }

    /**
     * Undoes begin. It clears Alert's static state, stops and drops the network watcher,
     * unregisters the receiver if one was registered, and puts the platform window callback back
     * before ending the wrapper. Each release is skipped when its field is already null, so a
     * second call leaves those fields alone.
     */
    @Override
    public void end() {
        Logger.i(DittoActivity.TAG,"!!! ACTIVITY END !!!");

        // Clean up //
        Alert.clear();

        // Backstop listener pointers //
        if(this.networkStatus != null) {
            // stop is called before the reference is dropped, so the watcher does not keep running
            // with no owner holding it.
            this.networkStatus.stop();
            this.networkStatus = null;
        }
        if(this.networkReceiver != null) {
            this.unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }
        if(this.dittoWindowCallback != null) {
            // The platform callback goes back on the window before the wrapper is ended, so the
            // window never holds an ended callback.
            this.getWindow().setCallback(this.androidWindowCallback);
            this.dittoWindowCallback.end();
            this.dittoWindowCallback = null;
            this.androidWindowCallback = null;
        }

        // Default values //
        this.root = null;
        this.slot = null;
    }

    /////////////////////////////////////////////////////////////////
    //                        GESTURE LISTENER                     //
    /////////////////////////////////////////////////////////////////

    @Override
    public void onKey(KeyEvent event) {}

    /**
     * LONG_PRESS returns true at once and runs the about work through runOnUiThread. SHORT_PRESS
     * returns whatever forceKeyFrame reports, and any other gesture returns false.
     */
    @Override
    public boolean onGesture(@NonNull Gestures sender, @NonNull Gesture gesture) {

        boolean result = false;
        switch(gesture) {

        // Show about //
        case LONG_PRESS: {

            // Do the must //
            result = true;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Hammer time //
                    if (DittoActivity.this.about != null)
                        return;

                    // Show about dialog //
                    if (Utilities.checkEmptyStringError(DittoActivity.this.that, DittoActivity.this.getDittoApplication().getAbout()) == false) {

                        // Backstop //
                        Logger.i(DittoActivity.TAG, "Show about");
                        // toolbarShow runs first, so on the share screen with stats capture the
                        // toolbar appears along with the about alert.
                        DittoActivity.this.toolbarShow();
                        DittoActivity.this.about = new Alert();
                        // The alert is shown with this activity as its listener, so onShow below
                        // fills it in, and onConfirm, onDeny and onBack clear about.
                        DittoActivity.this.about.show(DittoActivity.this.getSupportFragmentManager(), "ABOUT", DittoActivity.this.that);
                    }
                }
            });
        }
        break;
        // Force key frame //
        case SHORT_PRESS: {

            // Debug capture //
            result = this.getDittoWrapper().forceKeyFrame();
        }
        break;
        }

        return result;
    }

    /////////////////////////////////////////////////////////////////
    //                          ALERT LISTENER                     //
    /////////////////////////////////////////////////////////////////

    @Override
    public void onShow(@NonNull final Alert sender) {

        // Backstop //
        Spanned payload = this.getDittoApplication().getAbout();
        // Without about text, the alert is dismissed through Ditto.run and then the UI thread.
        // Allowing state loss avoids the exception a dismiss throws after the state is saved.
        // Nothing else is set up in this case.
        if (Utilities.checkEmptyStringError(this, payload) == true) {

            // Backstop //
            this.getDitto().run(new Runnable() {
                @Override
                public void run() {

                    // Backstop //
                    DittoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Backstop //
                            sender.dismissAllowingStateLoss();
                        }
                    });
                }
            });
            return;
        }
        // The body is an optional QA block followed by the about text.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // QA Usage Only! //
        if (Constants.QA_USAGE) {

            // Backstop //
            DittoCustomization customization = this.getDittoWrapper().getCustomization();
            // The QA block is added only with QA_USAGE and a customization. Each value is passed
            // through Utilities.getIdentifier and placed on its own line under a label, with two
            // newlines before and after the block.
            if (customization != null) {

                // Prettify //
                builder.append('\n');
                builder.append('\n');
                builder.append("QA Info:");
                builder.append('\n');
                builder.append("Sentinel =");
                builder.append('\n');
                builder.append(Utilities.getIdentifier(customization.getSentinel()));
                builder.append('\n');
                builder.append("Key =");
                builder.append('\n');
                builder.append(Utilities.getIdentifier(customization.getKey()));
                builder.append('\n');
                builder.append("DTSSP Version =");
                builder.append('\n');
                builder.append(Utilities.getIdentifier(customization.getVersionDTSSP()));
                builder.append('\n');
                builder.append("SSP Version =");
                builder.append('\n');
                builder.append(Utilities.getIdentifier(customization.getVersionSSP()));
                builder.append('\n');
                builder.append("DTSSP Minimum Version =");
                builder.append('\n');
                builder.append(Utilities.getIdentifier(customization.getMinimumVersionDTSSP()));
                builder.append('\n');
                builder.append("SSP Minimum Version =");
                builder.append('\n');
                builder.append(Utilities.getIdentifier(customization.getMinimumVersionSSP()));
                builder.append('\n');
                builder.append('\n');
            }
        }
        builder.append(payload);

        // Show alert //
        sender.setBody(builder, false);

        // Prepare alert header //
        SpannableStringBuilder header = new SpannableStringBuilder();
        // The header is the about_button string formatted with the application name, then a blank
        // line, then the version string.
        header.append(this.getString(R.string.about_button, this.getDittoApplication().getName()));
        header.append('\n');
        header.append('\n');
        header.append(this.getDittoApplication().getVersionString());

        // Update header //
        sender.setHeader(header, false);

        // Update footer //
        sender.setConfirm(this.getString(R.string.close));
        sender.setDeny("");

        // Do not show icons in header //
        sender.getHeader().findViewById(R.id.alert_header_icon).setVisibility(View.GONE);
        // Both header icon views are hidden. The header view must already exist when onShow runs,
        // since findViewById is called on it directly.
        sender.getHeader().findViewById(R.id.alert_header_icon_fake).setVisibility(View.GONE);
    }
    /**
     * Always returns true. Only the about alert changes state: about is cleared and, with stats
     * capture, the toolbar timer restarts, so the toolbar shown with the alert fades again.
     */
    @Override
    public boolean onConfirm(@NonNull Alert alert) {

        // Backstop //
        if (alert == null)
            return true;

        // About accept //
        if (alert == this.about) {

            // Backstop //
            Logger.i(DittoActivity.TAG, "Confirm about");
            this.about = null;
            if (Constants.STATS_CAPTURE_USAGE) {

                // Restart toolbar timer //
                this.getDittoWrapper().startToolbarTimer(Constants.TOOLBAR_TIMER_DURATION);
            }
            return true;
        }
        return true;
    }
    /**
     * Handles the about alert exactly as onConfirm does, so deny and confirm end it the same way.
     */
    @Override
    public boolean onDeny(@NonNull Alert alert) {

        // Backstop //
        if (alert == null)
            return true;

        // About deny //
        if (alert == this.about) {

            // Backstop //
            Logger.i(DittoActivity.TAG, "Deny about");
            this.about = null;
            if (Constants.STATS_CAPTURE_USAGE) {

                // Restart toolbar timer //
                this.getDittoWrapper().startToolbarTimer(Constants.TOOLBAR_TIMER_DURATION);
            }
            return true;
        }
        return true;
    }
    /**
     * For the about alert, onBackPressed does the dismissal and the timer restart; any other alert
     * returns false.
     */
    @Override
    public boolean onBack(@NonNull Alert alert) {

        // Handle the about as a backstop //
        if (alert == this.about) {

            // Backstop //
            this.onBackPressed();
            return true;
        }
        return false;
    }

    /////////////////////////////////////////////////////////////////
    //                    FRAGMENT LISTENER                        //
    /////////////////////////////////////////////////////////////////

    //////////////////////
    //   Shared Screen  //
    //////////////////////

    @Override
    public void onNeedHelpClicked(@Nullable ShareScreenFragment shareScreenFragment) {

        // Backstop //
        if(this.listener == null)
            return;

        // Reroute //
        this.listener.needHelp();
    }

    /**
     * Records the fragment and asks for the share screen. showShareScreenFragment does nothing if
     * a share screen is already active.
     */
    @Override
    public void onShareScreenBegin(@Nullable ShareScreenFragment shareScreenFragment) {

        // Fill in variables //
        this.setShareScreenFragment(shareScreenFragment);

        // Show the share screen fragment //
        this.showShareScreenFragment();
    }

    /**
     * Only updates the stored fragment and does not change the screen.
     */
    @Override
    public void onShareScreenEnd(@Nullable ShareScreenFragment shareScreenFragment) {

        // Fill in variables //
        this.setShareScreenFragment(shareScreenFragment);
    }

    /**
     * Toggles streaming. A DittoService running in the foreground is stopped; otherwise it is
     * started or bound.
     */
    @Override
    public void onStartStreamingClicked(@Nullable ShareScreenFragment shareScreenFragment) {

        // Toggle the service //
        if (this.getIsServiceRunning())
            this.stopService();
        else
            this.bindOrStartService();
    }

    /////////////////////////
    //   Room Connection   //
    /////////////////////////

    @Override
    public void onRoomConnectionBegin(@Nullable RoomConnectionFragment roomConnectionFragment) {

        // Fill in variables //
        this.setRoomConnectionFragment(roomConnectionFragment);

        // Show the room connection fragment //
        this.showRoomConnectionFragment();
    }

    /**
     * Mirrors onShareScreenEnd for the room connection fragment.
     */
    @Override
    public void onRoomConnectionEnd(@Nullable RoomConnectionFragment roomConnectionFragment) {

        // Fill in variables //
        this.setRoomConnectionFragment(roomConnectionFragment);
    }

    /**
     * Replaces the stored fragment only when the reference differs, logs the old and new values,
     * and makes this activity the new fragment's listener. Passing the same fragment again, or
     * null twice, does nothing.
     */
    private void setRoomConnectionFragment(RoomConnectionFragment roomConnectionFragment) {
        if (this.roomConnectionFragment != roomConnectionFragment) {

            // Notify of fragment swap //
            Logger.v(DittoActivity.TAG, "Changing Room connection fragment...");
            Logger.v(DittoActivity.TAG, "Old room connection fragment: " + Utilities.getIdentifier(this.roomConnectionFragment));
            this.roomConnectionFragment = roomConnectionFragment;
            Logger.v(DittoActivity.TAG, "New room connection fragment: " + Utilities.getIdentifier(this.roomConnectionFragment));
            Logger.v(DittoActivity.TAG, "Changed room connection fragment!");

            // Update listener //
            if (this.roomConnectionFragment != null) {
                this.roomConnectionFragment.setListener(this);
            }
        }
    }

    /**
     * Uses the same swap logic as setRoomConnectionFragment, for the share screen fragment.
     */
    private void setShareScreenFragment(ShareScreenFragment shareScreenFragment) {
        if (this.shareScreenFragment != shareScreenFragment) {

            // Notify of fragment swap //
            Logger.v(DittoActivity.TAG, "Changing share screen fragment...");
            Logger.v(DittoActivity.TAG, "Old share screen fragment: " + Utilities.getIdentifier(this.shareScreenFragment));
            this.shareScreenFragment = shareScreenFragment;
            Logger.v(DittoActivity.TAG, "New share screen fragment: " + Utilities.getIdentifier(this.shareScreenFragment));
            Logger.v(DittoActivity.TAG, "Changed share screen fragment!");

            // Update listener //
            if (this.shareScreenFragment != null) {
                this.shareScreenFragment.setListener(this);
            }
        }
    }

    ///////////////
    //   Misc    //
    ///////////////

    public boolean showShareScreenFragment() {

        // Ditto, ditto and muffins on tomatoes //
        return this.showShareScreenFragment(false);
    }

    /**
     * With force, a new ShareScreenFragment is shown even when one is already active; without it,
     * an active share screen returns false. true only means the swap was posted, not that it has
     * finished.
     */
    public boolean showShareScreenFragment(boolean force) {

        // Show the fragment //
        if(force == true || this.checkActiveFragmentClass(ShareScreenFragment.class) == false) {

            // getNew builds a new fragment each time; the old one is ended and removed when the
            // post runs.
            this.showFragment(ShareScreenFragment.getNew());
            return true;
        }
        return false;
    }

    public boolean showRoomConnectionFragment() {

        // Ditto, ditto and muffins on tomatoes //
        return this.showRoomConnectionFragment(false);
    }

    /**
     * Follows the same rule as showShareScreenFragment(boolean), for a new RoomConnectionFragment.
     */
    public boolean showRoomConnectionFragment(boolean force) {

        // Show the fragment //
        if(force == true || this.checkActiveFragmentClass(RoomConnectionFragment.class) == false) {

            this.showFragment(RoomConnectionFragment.getNew());
            return true;
        }
        return false;
    }

    /**
     * Returns false when no fragment is active. Otherwise it tests the fragment's reported handler
     * class against the given class with Utilities.checkCompatibility.
     */
    public boolean checkActiveFragmentClass(Class<?> compatibility) {

        // Invalid state //
        if(this.activeFragment == null)
            return false;

        // Check for compatibility //
        return Utilities.checkCompatibility(this.activeFragment.getDittoHandlerClass(), compatibility);
    }

    /**
     * The swap is posted through a Handler rather than done inline, so the active fragment changes
     * only when the post runs. A null fragment posts nothing and returns false.
     */
    public boolean showFragment(@Nullable DittoFragment fragment) {

        // Backstop //
        if(fragment != null) {

            // Post //
            DittoFragmentShower post = new DittoFragmentShower(this, fragment);
            // DittoFragmentShower uses Handler's default constructor, so this must be called on a
            // thread with a Looper, and the swap runs on that same thread.
            post.post();
            return true;
        }
        return false;
    }

    ////////////////////////
    //  Event Management  //
    ////////////////////////

    /**
     *
     * @return Successfully activated {@link DittoActivity} within the singleton
     */
    public boolean setDittoApplication() {

        // Verify application //
        Application application = this.getApplication();
        // The field is reset first, so an application that is not a DittoApplication leaves it
        // null, and the method still returns true.
        this.dittoApplication = null;

        // Type check //
        if(application instanceof  DittoApplication) {

            // Install YOUR listener and bring in the big guns //
            this.dittoApplication = (DittoApplication) application;
            // Otherwise the result is whatever setDittoActivity reports.
            return this.dittoApplication.setDittoActivity(this);
        }
        return true;
    }

    /**
     *
     * @return Successfully activated {@link DittoActivity} within the singleton
     */
    public boolean setDittoApplication(DittoApplication application) {

        // Install YOUR listener and bring in the big guns //
        this.dittoApplication = application;
        // application must not be null, since setDittoActivity is called on it.
        return this.dittoApplication.setDittoActivity(this);
    }

    /////////////////////////////////////////////////////////////////
    //                      LIFECYCLE MANAGEMENT                   //
    /////////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {
        // After super, this marks the activity focused and applies the custom background. It
        // restores or chooses a fragment when none is active, rebinds a running service and
        // refreshes the network status; isForeground is set last.
        super.onResume();

        // Signal focus //
        this.getDittoApplication().setIsActivityFocused(true);

        // Backstop //
        this.getDittoWrapper().applyCustomBackground();

        // Setup active fragment //
        if (this.activeFragment == null) {

            // Prepare listener state //
            boolean isRoomVisible = true;

            // Handle if there is an active fragment state //
            String activeFragment = this.getDittoApplication().getPreferences().getActiveFragment();
            // The preference holds a DittoFragmentType name written in onPause. valueOf throws
            // IllegalArgumentException for any other non-empty string, and this method does not
            // catch it.
            if (activeFragment != null && activeFragment.isEmpty() == false) {

                // Verify state //
                switch (DittoFragmentType.valueOf(activeFragment)) {
                // A saved SHARE_SCREEN or ROOM_CONNECTION shows that screen. Any other saved type,
                // or no saved value, leaves isRoomVisible true and ends at the room connection
                // default below.
                case SHARE_SCREEN: {

                    // Show //
                    isRoomVisible = false;
                    this.showShareScreenFragment();
                } break;
                case ROOM_CONNECTION: {

                    // Show //
                    isRoomVisible = false;
                    this.showRoomConnectionFragment();
                }
                }
            }

            // Default to start screen //
            if(isRoomVisible)
                this.showRoomConnectionFragment();
        }

        // Signal foreground appearance to move through state after resumption //
        if (this.getIsServiceRunning()) {

            // Bind the service //
            this.bindOrStartService();

            // Always move to the service fragment //
            if(this.activeFragment != null) {
                // With a service running in the foreground, the share screen is shown when the
                // active fragment is something else. Fragment shows are posted, so on a first
                // resume activeFragment can still be null here, and this step is then skipped.
                if (Utilities.checkCompatibility(this.activeFragment.getDittoHandlerClass(), ShareScreenFragment.class) == false)
                    this.showShareScreenFragment();
            }
        }

        // Initialize network status //
        if (this.networkStatus != null) {

            // Compute status correctness //
            this.networkStatus.update();
        }

        // Signal foreground state //
        this.isForeground.set(true);
    }

    /**
     * Clears isForeground first and saves the active fragment's type name for onResume. It then
     * marks the activity unfocused and unbinds; super.onPause comes last.
     */
    @Override
    protected void onPause() {

        // Signal background state //
        this.isForeground.set(false);

        // Remember activity state //
        if(this.activeFragment != null)
            this.getDittoApplication().getPreferences().setActiveFragment(this.activeFragment.getDittoFragmentType().name());
        // This focus flag is what the fragment-swap retry checks before it tries again.
        this.getDittoApplication().setIsActivityFocused(false);

        // Unbind from the service //
        this.unbindService();
        // The connector is dropped after unbinding, so the next bindOrStartService creates a new
        // one.
        this.serviceConnection = null;

        super.onPause();
    }

    /**
     * An open about alert takes priority. It is dismissed, and the method returns before the room
     * code is reset or any navigation happens.
     */
    @Override
    public void onBackPressed() {

        // Backstop //
        if(about != null) {

            // Backstop //
            if (Constants.STATS_CAPTURE_USAGE) {

                // Restart toolbar timer with 5 seconds //
                this.getDittoWrapper().startToolbarTimer(Constants.TOOLBAR_TIMER_DURATION);
            }
            // The toolbar timer restarts before the dismiss, as in onConfirm and onDeny.
            about.dismiss();
            about = null;
            return;
        }

        // Reset room code //
        this.getDittoApplication().getPreferences().setRoomCode("");

        // Redirect back action if possible //
        if(this.listener != null) {

            // The active fragment handles back first; a true result stops the default handling.
            // After that, on the share screen, back stops a running service or else returns to
            // room connection; on room connection it finishes the activity; anything else goes to
            // the platform.
            if(this.listener.onBackPressed())
                return;
        }

        // Handle fragment backstop //
        if (this.activeFragment != null) {

            // Backstop //
            if (Utilities.checkCompatibility(this.activeFragment.getDittoHandlerClass(), ShareScreenFragment.class) == true) {

                // Stop streaming //
                if (this.getIsServiceRunning() == true) {

                    // Stop service //
                    this.stopService();
                }
                else {

                    // Back out to fragment //
                    this.showRoomConnectionFragment();
                }
            } else if (Utilities.checkCompatibility(this.activeFragment.getDittoHandlerClass(), RoomConnectionFragment.class) == true) {

                // Exit application //
                this.finish();
            }
            else
                super.onBackPressed();

        } else {

            // No idea, so use legacy behaviour //
            super.onBackPressed();
        }
    }

    /**
     * True only when the DittoService entry is in the foreground state. A started DittoService
     * that has not gone foreground counts as not running.
     */
    public boolean getIsServiceRunning() {

        // Backstop //
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the platform will report.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            // Backstop //
            if (service.service.getClassName().equals(DittoService.class.getName())  &&  service.foreground == true) {

                // Yes //
                return true;
            }
        }

        // Let's hope this was it //
        return false;
    }

    /**
     * Needs both the bound flag and a connector. If either is missing, nothing is unbound, so a
     * second call, or a call after onServiceDisconnected, does nothing.
     */
    public void unbindService() {

        // Backstop //
        if (this.getIsServiceBound() == false) {

            // Hammer time //
            return;
        }

        // Backstop //
        if(this.serviceConnection == null)
            return;

        // Need to disconnect to service //
        Logger.i(DittoActivity.TAG, "Unbinding service...");
        this.unbindService(this.serviceConnection);
        // The flag is cleared here because a ServiceConnection gets no callback for an unbind the
        // client makes itself.
        this.setIsServiceBound(false);
    }

    /**
     * With an active connection, nothing is started or bound and only warnings are logged. Without
     * one, the service is started if it is not running in the foreground, then bound with
     * BIND_AUTO_CREATE, reusing an existing connector if there is one.
     */
    public void bindOrStartService() {

        // Any exception while starting or binding is printed, and the caller gets no signal.
        try {
            // Check for an active connection //
            boolean isConnected = this.getDittoWrapper().checkConnection();

            // Prepare service state //
            Intent serviceIntent = null;

            // Do nothing for an active connection //
            if (isConnected == false) {

                // Prepare service state //
                serviceIntent = new Intent(this, DittoService.class);

                // Prepare service connection //
                if (this.serviceConnection == null)
                    this.serviceConnection = new DittoServiceConnector(this);
            }
            else {

                // Screen share in progress //
                Logger.w(DittoActivity.TAG, "Cannot start service while connection is still active...");
            }

            // Verify service state //
            if(this.getIsServiceRunning() == false) {

                // Backstop //
                if (isConnected == true) {

                    // Hammer time //
                    return;
                }

                // Start service //
                if (serviceIntent != null) {

                    // Need to start the service //
                    Logger.i(DittoActivity.TAG, "Starting service...");
                    // startService keeps the service alive past an unbind, while the bind below
                    // gives this activity its handle through DittoServiceConnector.
                    this.startService(serviceIntent);
                }
                else {

                    // No service intent //
                    Logger.w(DittoActivity.TAG, "No service intent...");
                }
            }
            else {
                // Resilience //
                Logger.i(DittoActivity.TAG, "Service already running!");
            }

            // Backstop //
            if (serviceIntent != null  &&  this.serviceConnection != null) {

                // Need to connect to DittoService //
                Logger.i(DittoActivity.TAG, "Binding service...");
                this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // No service intent or connection //
                Logger.w(DittoActivity.TAG, "No service intent or connection...");
            }
        } catch (Exception exception) {

            // Print an exception //
            exception.printStackTrace();
        }
    }

    /**
     * Unbinding comes first because a service is not destroyed while a client is still bound, so
     * stopService alone would leave it running for this activity.
     */
    public void stopService() {

        // Prepare service intent //
        Intent serviceIntent = new Intent(this, DittoService.class);

        // Disconnect connection //
        this.unbindService();

        // Stop service //
        Logger.i(DittoActivity.TAG, "Stopping service...");
        this.stopService(serviceIntent);
    }

    /////////////////////////////////////////////////////////////////
    //                        SERVICE MANAGEMENT                   //
    /////////////////////////////////////////////////////////////////

    public boolean getIsServiceBound() {

        // Backstop //
        if(this.isServiceBound == null)
            this.isServiceBound = new AtomicBoolean(false);

        // Return result //
        return this.isServiceBound.get();
    }

    public void setIsServiceBound(boolean value) {

        // Backstop //
        if(this.isServiceBound == null)
            this.isServiceBound = new AtomicBoolean(false);

        // Update state //
        this.isServiceBound.set(value);
    }

    /**
     * The service gets this activity as its listener, which is how the DittoServiceListener
     * methods below are reached.
     */
    @Override
    public void onServiceBound() {

        // Listen to the service //
        this.getDittoService().setListener(this);
        // Sets the bound flag as the connector does, so either path can mark the service bound.
        this.setIsServiceBound(true);
    }

    /**
     * Removes this activity as the service listener; getDittoService must not return null here.
     */
    @Override
    public void onServiceUnbound() {

        // Stop listening to the service //
        this.getDittoService().setListener(null);
        this.setIsServiceBound(false);
    }

    /**
     * Stored in serviceConnection from bindOrStartService until onPause. On connect it marks the
     * owner bound, hands the service to the application, and flushes queued frames if the wrapper
     * is already connected.
     */
    private class DittoServiceConnector implements ServiceConnection {

        // Dev //
        private static final String TAG = "DT-ServeConnect";

        // Misc //
        private DittoActivity owner;

        public DittoServiceConnector(DittoActivity owner) {

            // Initialize Services access //
            this.owner = owner;
        }

        /**
         * A connector whose owner is null ignores the callback.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Backstop //
            if (this.owner == null)
                return;

            // Service connection with binder //
            DittoService.DittoServiceBinder binder = (DittoService.DittoServiceBinder) service;
            // The cast holds only for binders that DittoService returns as its own
            // DittoServiceBinder.
            DittoService dittoService = binder.getService();

            // Update service state //
            this.owner.setIsServiceBound(true);

            // Backstop //
            if (this.owner.getDittoApplication() != null) {

                // Install with singleton //
                this.owner.getDittoApplication().setDittoService(dittoService);

                // Backstop //
                if (this.owner.getDittoWrapper() != null) {

                    // Notify of service handle //
                    Logger.v(TAG, "Bound to Ditto Service (" + this.owner.getDittoWrapper().getState().name() + ")");

                    // Flush queue of capturable frames //
                    if (this.owner.getDittoWrapper().getState().equals(ConnectionState.CONNECTED)) {

                        // Backstop //
                        if (this.owner.getDittoCapture() != null) {

                            // Clear out the frames queue //
                            this.owner.getDittoCapture().flushFrames(true);
                        }
                    }
                }
            }
        }

        /**
         * The platform calls this when the service's process goes away, not on an unbind. Clearing
         * the flag makes a later unbindService skip its unbind call.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Backstop //
            if (this.owner == null)
                return;

            // Notify of connection loss //
            Logger.v(TAG, "Unbound from Ditto Service (" + this.owner.getDittoWrapper().getState().name() + ")");

            // Update service state //
            this.owner.setIsServiceBound(false);
        }
    }

    /**
     * Handler that posts a fragment swap to its Looper thread. The runner ends and removes the
     * current fragment, puts the new one in the slot, then calls setActiveFragment and begin. If a
     * transaction throws, it asks Ditto to retry showFragment on the current activity, but only
     * while the application reports that activity focused.
     */
    private static class DittoFragmentShower extends Handler {

        // Dev //
        private static final String TAG = "DT-FragShower";

        // Misc //
        private DittoActivity activity;
        private DittoFragment fragment;

        public DittoFragmentShower(@NonNull DittoActivity activity, @Nullable DittoFragment fragment) {

            // Initialize post runnable //
            this.activity = activity;
            this.fragment = fragment;
        }

        /**
         * The Runner receives its own copies of the activity and the fragment.
         */
        public void post() {

            // Run under "UI thread" //
            super.post(new Runner(activity, fragment));
        }

        /**
         * The runner reads the active fragment when it runs, not when it was posted, so several
         * queued swaps each remove whatever is active at that moment.
         */
        private class Runner implements Runnable {

            // Misc //
            private DittoActivity activity;
            private DittoFragment fragment;

            public Runner(@NonNull DittoActivity activity, @Nullable DittoFragment fragment) {

                // Initialize controls //
                this.activity = activity;
                this.fragment = fragment;
            }

            @Override
            public void run() {

                // Prepare management //
                FragmentManager manager = activity.getSupportFragmentManager();
                DittoFragment active = this.activity.getActiveFragment();

                // Backstop //
                if(manager == null)
                    return;

                // Trivial check //
                try {

                    // Remove existent fragment //
                    if (active != null) {

                        // Tear down //
                        if (active instanceof DittoHandler)
                            active.end();

                        // Remove fragment //
                        try {

                            // Sync manager state //
                            manager.executePendingTransactions();
                            // Pending transactions are executed before and after, so the removal
                            // is applied right away and the replace below starts from a settled
                            // manager. commitAllowingStateLoss lets the commit go through even
                            // after the state was saved.
                            manager.beginTransaction()
                                    .remove(active)
                                    .commitAllowingStateLoss();
                            manager.executePendingTransactions();
                        } catch (Exception exception) {

                            // Print an exception //
                            exception.printStackTrace();

                            // What if there is trouble //
                            Ditto.getInstance().run(new Runnable() {
                                // On failure, the retry goes through Ditto.run and then the
                                // current Ditto activity's UI thread, and this runner returns
                                // without installing the new fragment or changing the active one.
                                @Override
                                public void run() {

                                    // Weird state //
                                    if (Ditto.getInstance().getDittoApplication().getIsActivityFocused() == false)
                                        return;

                                    // New one //
                                    Ditto.getInstance().getDittoActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Desperate times mean desperate measures... Try again! =0 //
                                            Ditto.getInstance().getDittoActivity().showFragment(Runner.this.fragment);
                                        }
                                    });
                                }
                            });
                            return;
                        }
                    }

                    // Set new fragment //
                    if (this.fragment != null) {

                        // Set management state //
                        try {

                            // Sync manager state //
                            manager.executePendingTransactions();
                            // The new fragment replaces whatever is in fragment_slot, with no tag
                            // and no back stack entry.
                            manager.beginTransaction()
                                    .replace(R.id.fragment_slot, fragment, null)
                                    .commitAllowingStateLoss();
                            manager.executePendingTransactions();
                        } catch (Exception exception) {

                            // Print an exception //
                            exception.printStackTrace();

                            // What if there is trouble //
                            Ditto.getInstance().run(new Runnable() {
                                @Override
                                public void run() {

                                    // Weird state //
                                    if (Ditto.getInstance().getDittoApplication().getIsActivityFocused() == false)
                                        return;

                                    // New one //
                                    Ditto.getInstance().getDittoActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Desperate times mean desperate measures... Try again! =0 //
                                            Ditto.getInstance().getDittoActivity().showFragment(Runner.this.fragment);
                                        }
                                    });
                                }
                            });
                            return;
                        }

                        // Exchange for new fragment //
                        this.activity.setActiveFragment(fragment);
                        // setActiveFragment comes first, so the fragment receives setListener and
                        // onShow before its begin call.
                        fragment.begin();
                    }
                    else {

                        // Broadcast change //
                        this.activity.setActiveFragment(fragment);
                    }
                } catch (Exception exception) {

                    // Print an exception //
                    exception.printStackTrace();
                }
            }
        }
    }

    //////////////////////
    //   Network State  //
    //////////////////////

    @Override
    public void updateNetworkStatus(boolean isForced) {

        // Backstop //
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            return;

        // Update network status change //
        this.updateNetworkStatusChange(this.networkStatus.getStatus(), isForced);
    }

    /**
     * Only a lost connection acts, and it always clears the room code. In the background, a
     * running service is stopped and nothing is shown. In the foreground, a single error dialog is
     * shown and the room connection screen is requested. On API 22 both the dialog and the screen
     * change are skipped.
     */
    @Override
    public void updateNetworkStatusChange(boolean isConnected, boolean isForced) {

        // Backstop //
        if(isConnected == true)
            return;

        // Kick user to configuration page //
        this.getDittoApplication().getPreferences().setRoomCode("");

        if(this.getDittoApplication().getIsActivityFocused() == false) {

            // Stop the service when in background //
            if(this.getIsServiceRunning() == true) {

                // Stop service //
                this.stopService();
                return;
            }
            return;
        }

        // Single dialog //
        if (this.dialog_count == 0) {

            // No dialog on API 22 //
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {

                // Backstop //
                return;
            }

            // Start alert dialog //
            this.dialog_count++;

            // Disconnected kid //
            SimpleAlert dialog = new SimpleAlert(this);
            // The count went up before the dialog was built, and only its OK button brings it back
            // down, so further disconnects show nothing until the button is pressed.
            dialog.setTitle("Network Error");
            dialog.setMessage(this.getString(R.string.network_disconnected, this.getDittoApplication().getName(DittoRole.Sender)));
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.getString(R.string.okay), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Backstop //
                    dialog.dismiss();

                    // Can accept more network failure notifications //
                    DittoActivity.this.dialog_count--;
                }
            });
            dialog.show();

            // Return to the room connection screen //
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Backstop //
                    DittoActivity.this.showRoomConnectionFragment();
                }
            });
        }
    }

    /**
     * Works only above API 21 and after begin has created the watcher; in other cases it returns
     * at once.
     */
    public void didNetworkChange() {

        // Backstop //
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            return;

        // Backstop //
        if(this.networkStatus == null)
            return;

        // Update network status //
        this.networkStatus.update();
    }

    public NetworkStatus getNetworkStatus() {

        // Return network handler //
        return this.networkStatus;
    }

    public FrameLayout getRoot() {

        // Return root layout //
        return this.root;
    }

    /////////////////////////////////////////////////////////////////
    //             DittoServiceListener implementation             //
    /////////////////////////////////////////////////////////////////

    @Override
    public void onGotConfigForRoomCode() {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of success //
        this.listener.gotConfigForRoomCode();
    }

    /**
     * Like the callback above, each of these service callbacks forwards to the active fragment and
     * does nothing while no fragment is active.
     */
    @Override
    public void onGettingConfigForRoomCode() {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify in progress //
        this.listener.gettingConfigForRoomCode();
    }

    @Override
    public void onRoomCodeConfigError(RoomError error) {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify in failure //
        this.listener.roomCodeConfigError(error);
    }

    @Override
    public void onBadIPAddress(DirectConnectError error) {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of failure //
        this.listener.badIPAddress(error);
    }

    @Override
    public void onBadQuickConnectCode(DirectConnectError error) {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of failure //
        this.listener.badQuickConnectCode(error);
    }

    @Override
    public void onBadQRCode(DirectConnectError error) {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of failure //
        this.listener.badQRCode(error);
    }

    @Override
    public void onFailsSSPNegotiation(DirectConnectError error) {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of failure //
        this.listener.failsSSPNegotiation(error);
    }

    @Override
    public void onCacheLimitError(DirectConnectError error) {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of failure //
        this.listener.cacheLimitError(error);
    }

    /**
     * The stop is logged first, so a stop with no active fragment is still recorded, with a
     * warning.
     */
    @Override
    public void onDidStop() {
        Logger.i(TAG,"Did Stop");

        // Backstop //
        if (this.listener == null) {
            Logger.w(TAG,"Did Stop Without Listener");
            return;
        }

        // Notify of stop //
        this.listener.didStop();
    }

    @Override
    public void onDidConnect() {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of connection //
        this.listener.didConnect();
    }

    @Override
    public void onDidNotConnect() {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of failure //
        this.listener.didNotConnect();
    }

    @Override
    public void onLastActivity(long activity) {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of activity //
        this.listener.lastActivity(activity);
    }

    @Override
    public void onUpdateRequirement(String requirement) {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify of update requirement //
        this.listener.updateRequirement(requirement);
    }

    @Override
    public void onTurnOffScreen() {

        // Backstop //
        if (this.listener == null)
            return;

        // Notify to turn off screen //
        this.listener.turnOffScreen();
    }

    /**
     * The wrapper turns the screen on even when no fragment is listening; only the forward depends
     * on listener.
     */
    @Override
    public void onTurnOnScreen() {

        // Wake up Nao! //
        this.getDittoWrapper().turnOnScreen();

        // Notify to turn on screen //
        if (this.listener == null)
            return;
        this.listener.turnOnScreen();
    }

    /**
     *
     * @return - Whether stats are being captured
     */
    public boolean getIsCapturingStats() {

        // Return if capturing stats //
        return this.isCapturingStats;
    }

    /**
     *
     * @param alert - The {@link AlertShower} to cache
     */
    public void cacheAlert(AlertShower alert) {

        // Lock alert list //
        this.alerts.lock();

        // Alerts added here wait for the next window focus gain, when onWindowFocusChanged runs
        // them and empties the list.
        try {

            // Add alert //
            this.alerts.add(alert);
        } catch (Exception exception) {

            // Print an exception //
            exception.printStackTrace();
        } finally {

            // Unlock alert list //
            this.alerts.unlock();
        }
    }

    /**
     * Builds the barcode reader launch intent
     */
    public static Intent getBarcodeReaderLaunch(Context context, boolean isAutoFocus, boolean useFlash) {
        Intent launchIntent;
        // When Huawei Scan Kit is supported, HuaweiBarcodeReader is used and gets no extras.
        // Otherwise BarcodeReader receives the auto-focus and flash flags under its own keys.
        if(Utilities.checkHuaweiScankitSupport()) {
            launchIntent = new Intent(context, HuaweiBarcodeReader.class);
        }
        else {
            launchIntent = new Intent(context, BarcodeReader.class);

            launchIntent.putExtra(BarcodeReader.getAutoFocusIdentifier(), isAutoFocus);
            launchIntent.putExtra(BarcodeReader.getUseFlashIdentifier(), useFlash);
        }
        return launchIntent;
    }

    /**
     * Packs both report lists, each with a label list, for ReportGraph: five labels for local
     * sending metrics and seven for remote receiving metrics, each under ReportGraph's own extra
     * key. The labels are fixed strings, and the only caller has already checked that the lists
     * are not both empty.
     */
    public static Intent getReportGraphLaunch(Context context, ArrayList<StatsCaptureReport> localReports, ArrayList<StatsCaptureReport> remoteReports) {
        ArrayList<String> localReportGraphLabels = new ArrayList<String>();
        ArrayList<String> remoteReportGraphLabels = new ArrayList<String>();
        Intent reportGraphLaunch = new Intent(context, ReportGraph.class);

        localReportGraphLabels.add("Send Bytes Per Second");
        localReportGraphLabels.add("Send Frames Per Second");
        localReportGraphLabels.add("Encrypt");
        localReportGraphLabels.add("Transmit");
        localReportGraphLabels.add("Grab Screen To Transmit");
        remoteReportGraphLabels.add("Receive Bytes Per Second");
        remoteReportGraphLabels.add("Receive Frames Per Second");
        remoteReportGraphLabels.add("Announced Frames Per Second");
        remoteReportGraphLabels.add("Decodes Per Second");
        remoteReportGraphLabels.add("Decrypt");
        remoteReportGraphLabels.add("Decode");
        remoteReportGraphLabels.add("Decrypt To Decode");

        reportGraphLaunch.putParcelableArrayListExtra(ReportGraph.getLocalReportsIdentifier(), localReports);
        reportGraphLaunch.putParcelableArrayListExtra(ReportGraph.getRemoteReportsIdentifier(), remoteReports);
        reportGraphLaunch.putStringArrayListExtra(ReportGraph.getLocalReportLabelsIdentifier(), localReportGraphLabels);
        reportGraphLaunch.putStringArrayListExtra(ReportGraph.getRemoteReportLabelsIdentifier(), remoteReportGraphLabels);

        return reportGraphLaunch;
    }

    /**
     * Runs the hide on the UI thread. The fade starts first, toolbarHide then swaps the action bar
     * without waiting for it, and the toolbar becomes GONE only when the fade ends.
     */
    public void toolbarTimer() {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Hide, hide, hide, hide, hide //
                DittoActivity.this.toolbarAnimate();
                DittoActivity.this.toolbarHide();
            }
        });
    }

    /**
     * Looked up on each call rather than cached; it is null if the layout has no R.id.toolbar.
     */
    public android.widget.Toolbar getToolbar() {

        // Backstop //
        return (android.widget.Toolbar)this.findViewById(R.id.toolbar);
    }

    /**
     * Only with STATS_CAPTURE_USAGE. Up to API 23 the placeholder toolbar is installed instead of
     * null. A Ditto callback that toolbarShow left installed is ended and the platform one put
     * back first, so the window callback is wrapped once.
     */
    private void toolbarHide() {

        try {
            // Statistics use getToolbar() //
            if (Constants.STATS_CAPTURE_USAGE) {

                // Clean window callback toolbarShow left installed //
                if (this.dittoWindowCallback != null) {
                    this.getWindow().setCallback(this.androidWindowCallback);
                    this.dittoWindowCallback.end();
                }

                // Set toolbar //
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    this.setActionBar(this.fakeToolbar);
                else
                    this.setActionBar(null);

                // Prepare listener //
                Window window = this.getWindow();
                this.androidWindowCallback = window.getCallback();
                this.dittoWindowCallback = new DittoWindowCallback(this.that);
                // The activity, through that, is passed both as context and as listener, as in
                // begin.
                this.dittoWindowCallback.setListener(this.that);

                // Activate new listener //
                window.setCallback(this.dittoWindowCallback);
            }
        } catch(Exception exception) {

            // Print an exception to logcat //
            exception.printStackTrace();
        }
    }

    /**
     * Shows the stats toolbar only on the share screen or when no fragment is active, and only
     * with stats capture on and a customization present. The Ditto window callback is taken off
     * the window while the toolbar is up, and toolbarHide installs a new one.
     */
    private void toolbarShow() {

        DittoFragment active = this.getActiveFragment();
        if(active != null) {

            // Backstop //
            if (active.getDittoFragmentType().equals(DittoFragmentType.SHARE_SCREEN) == false) {

                // Cannot show toolbar //
                Logger.i(TAG, "Cannot show tooler when not on share screen fragment.");
                return;
            }
        }

        try {
            // Statistics use getToolbar() //
            if (Constants.STATS_CAPTURE_USAGE) {

                // Backstop //
                DittoCustomization customization = this.getDittoWrapper().getCustomization();
                if (customization != null) {

                    // Deactivate custom window callback //
                    if (this.dittoWindowCallback != null) {

                        // Clean window callback //
                        this.getWindow().setCallback(this.androidWindowCallback);
                        // Both references are set to null, so the next toolbarHide saves whatever
                        // callback the window then holds, which is the platform one.
                        this.dittoWindowCallback.end();
                        this.dittoWindowCallback = null;
                        this.androidWindowCallback = null;
                    }

                    // Stop toolbar timer //
                    this.getDittoWrapper().stopToolbarTimer();

                    // Re-fetch toolbar item //
                    android.widget.Toolbar toolbar = this.getToolbar();

                    // Backstop //
                    toolbar.setVisibility(View.VISIBLE);
                    // Visibility, enabled state and alpha are all reset because toolbarAnimate
                    // leaves the toolbar GONE, disabled and at alpha 0.
                    toolbar.setEnabled(true);

                    // Configure toolbar //
                    toolbar.setTitle(this.getDittoApplication().getName(DittoRole.Sender));
                    // Title and background colours come from the connect button branding, parsed
                    // through Utilities.parseColor.
                    toolbar.setTitleTextColor(Utilities.parseColor(this.that, customization.getBrandingConnectButtonTextColor()));
                    toolbar.setBackgroundColor(Utilities.parseColor(this.that, customization.getBrandingConnectButtonBackgroundColor()));

                    // Reset alpha //
                    toolbar.setAlpha(1f);

                    // Set toolbar and listener //
                    this.setActionBar(toolbar);
                    // This menu visibility listener lets onMenuVisibilityChanged pause and restart
                    // the hide timer while the menu is open.
                    this.getActionBar().addOnMenuVisibilityListener(this.that);
                }
            }
        } catch(Exception exception) {

            // Print an exception to logcat //
            exception.printStackTrace();
        }
    }

    /**
     * Fades the toolbar to alpha 0 over 500 ms, which is one second divided by two. The end
     * listener then hides and disables it, and toolbarShow undoes all three.
     */
    private void toolbarAnimate() {

        try {
            // Statistics use getToolbar() //
            if (Constants.STATS_CAPTURE_USAGE) {

                // Execute toolbar animation //
                this.getToolbar().animate().alpha(0f)
                        .setDuration(TimeUnit.SECONDS.toMillis(1) / 2)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {

                                // Deactivate toolbar //
                                android.widget.Toolbar toolbar = DittoActivity.this.getToolbar();
                                // The toolbar is looked up again when the animation ends because
                                // it is not held in a field.
                                toolbar.setVisibility(View.GONE);
                                toolbar.setEnabled(false);
                            }
                        });
            }
        } catch(Exception exception) {

            // Print an exception to logcat //
            exception.printStackTrace();
        }
    }

    /**
     * Reflects the last onResume or onPause; it is false from creation until the first onResume.
     */
    public boolean getIsForeground() {

        // Return foreground state //
        return this.isForeground.get();
    }
}
