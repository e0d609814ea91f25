package com.ixverix.dittosenderlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixverix.dittosenderlib.ui.Alert;
import com.ixverix.dittosenderlib.ui.AlertListener;
import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.javautilities.StatsCaptureReport;
import com.ixverix.mousetouchback.MouseTouchback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Lock by forwarding every Lock method to one ReentrantLock, so outside code can take
 * the same lock that guards the expectation flag and the cached bitmaps; AlertListener receives
 * the callbacks of the report-success alert.
 */
public class DittoWrapper implements DittoHandler, Lock, AlertListener {
  // ************************************************************
  // TAG Instance Variable
  // ------------------------------------------------------------
  // Used for logging
  // ************************************************************
  private static final String TAG = "DT-Wrapper";

  // ************************************************************
  // Managed Instance Variables
  // ------------------------------------------------------------
  // These instance variables are also used by the native side.
  // ************************************************************
  private long pointer;
  /**
   * Application context handed to native setup and used to start and stop the touchback service.
   */
  private Context context;

  // ************************************************************
  // Instance Variables
  // ------------------------------------------------------------
  // This instance variables are used from the Java side.
  // ************************************************************
  private ConnectionState state;
  /**
   * Reentrant, so a thread already holding it can call lock() again; every lock() in this class is
   * paired with unlock() in a finally block, so an exception inside cannot leave it held.
   */
  private ReentrantLock lock;
  /**
   * Guarded by lock. It is set by disconnect(boolean) and the bad-code callbacks, and cleared by
   * didConnect(), didNotConnect() and getDisconnectionExpectation().
   */
  private boolean disconnectionExpectation;
  /**
   * Refers to this same instance; the anonymous dialog listeners call enterPassword and the
   * touchback methods through it.
   */
  private DittoWrapper that;
  /**
   * True while a password prompt is pending; wantsPassword() checks it so a repeated request does
   * not open a second dialog until a correct-length entry or doDisconnect() clears it.
   */
  private AtomicBoolean isPassword;
  private AtomicBoolean touchback;
  /**
   * Filled by hasLocalStatsCaptureReport and hasRemoteStatsCaptureReport and emptied only by
   * clearReports(); the getters hand out these same list objects.
   */
  private ArrayList<StatsCaptureReport> localStatsCaptureReports;
  private ArrayList<StatsCaptureReport> remoteStatsCaptureReports;
  /**
   * Target of most callbacks; each direct use in this class checks it for null first, and the
   * getDittoActivity/Application/Service/Capture getters return null while it is unset.
   */
  private DittoWrapperListener listener;
  /**
   * Decoded from the native encoded banner on the first getDecodedBanner() call and cached; null
   * means not decoded yet, decoding failed, or setBranding() reset it.
   */
  private Bitmap banner;
  private Bitmap logo;
  /**
   * Token from the last successful report submission, kept so onDeny() can copy it to the
   * clipboard; onConfirm() clears it.
   */
  private String webSubmissionUUID;

  // ************************************************************
  // Constructor
  // ************************************************************
  public DittoWrapper(Context context) {
    // Only stores state here; nothing is registered with Ditto or the native side until setup()
    // runs.
    this.context = context;
    state = ConnectionState.DISCONNECTED;
    lock = new ReentrantLock();
    banner = null;
    logo = null;
    disconnectionExpectation = false;
    webSubmissionUUID = null;
    that = this;
    // Both flags start false: no password prompt pending and no touchback tracking.
    isPassword = new AtomicBoolean(false);
    touchback = new AtomicBoolean(false);
    localStatsCaptureReports = new ArrayList<>();
    remoteStatsCaptureReports = new ArrayList<>();
  }

  // ************************************************************
  // Instance Variable Getters / Setters
  // ************************************************************
  // Get the pointer to the native component.
  // WARNING! Do NOT mess with this value without modifying JNI
  // core code (C++) in addition to this.
  public long getPointer() { return pointer; }

  // Set the pointer to the native component.
  // WARNING! Do NOT mess with this value without modifying JNI
  // core code (C++) in addition to this.
  public void setPointer(long pointer) { this.pointer = pointer; }

  // Get the Context.
  public Context getDittoWrapperContext() { return context; }

  // Set the listener instance.
  public void setListener(DittoWrapperListener listener) { this.listener = listener; }

  // ***********************************************************
  // Setup
  // -----------------------------------------------------------
  // WHAT: Setup DittoWrapper.
  // ***********************************************************
  public void setup() {
    // The version string is the application version plus a dot and the build code; with version v
    // and build code b this gives "v.b", which native setup receives as
    // "com.ixverix.dittosenderlib-v.b" and registerInstance as plain "v.b".
    String version = getDitto().getDittoApplication().getVersion();
    version += (".".concat(String.valueOf(Constants.BUILD_CODE)));

    // Instance
    begin();

    // Native setup comes after begin(), so Ditto already has this handler registered when the
    // native side is set up and then given the instance identity below.
    setup(
        context,
        "com.ixverix.dittosenderlib-".concat(version)
    );

    // Instance identification
    registerInstance(
        new WeakReference<DittoWrapper>(this),
        Utilities.getDeviceName(context),
        getDittoApplication().getApplicationInfo().dataDir,
        version,
        false
    );

    // Background
    applyCustomBackground();

    // Test if this is mismatched
    DittoCustomization customization = getCustomization();
    // Without customization there are no minimum versions to compare against, so both mismatch
    // checks are skipped.
    if (customization == null) {
      return;
    }

    // The two checks are independent: when both the DT-SSP and SSP versions fall below their
    // minimums, setError is called twice, DT-SSP first.
    DittoVersion DTSSPVersion = customization.getVersionDTSSP();
    DittoVersion minimumDTSSPVersion = customization.getMinimumVersionDTSSP();
    if (DTSSPVersion.compareTo(minimumDTSSPVersion) < 0){
      setError("DT-SSP Version Build Mismatch!");
    }

    DittoVersion SSPVersion = customization.getVersionSSP();
    DittoVersion minimumSSPVersion = customization.getMinimumVersionSSP();
    if (SSPVersion.compareTo(minimumSSPVersion) < 0){
      setError("SSP Version Build Mismatch!");
    }
  }

  // ************************************************************
  // Private
  // ************************************************************
  private void setBranding(){
    // Clearing both cached bitmaps forces the next getDecodedBanner() and getDecodedLogo() calls
    // to decode fresh data from the native side.
    setDecodedBanner();
    setDecodedLogo();
  }

  /**
   * Builds a new DittoCustomization from the native getters on every call, or returns null when
   * the application turns customization off; setup(), updateRequirement() and
   * applyCustomBackground() all handle that null.
   */
  public DittoCustomization getCustomization() {
    // Can we customize?
    if (!getDitto().getDittoApplication().getCustomization()) {
      Logger.w(TAG, "No customization!");
      return null;
    }

    // Prepare customization response.
    DittoCustomization customization = new DittoCustomization();

    // Get branding customization.
    customization.setBrandingBackgroundColorBegin(getCustomBrandingBackgroundColorBegin());
    customization.setBrandingBackgroundColorEnd(getCustomBrandingBackgroundColorEnd());
    customization.setBrandingConnectButtonBackgroundColor(getCustomBrandingConnectButtonBackgroundColor());
    customization.setBrandingConnectButtonTextColor(getCustomBrandingConnectButtonTextColor());
    customization.setBrandingConnectText(getCustomBrandingConnectText());
    customization.setBrandingConnectTextColor(getCustomBrandingConnectTextColor());
    customization.setBrandingHighlightColor(getCustomBrandingHighlightColor());
    customization.setCompanyDisplayName(getCustomCompanyDisplayName());
    customization.setCompanyLongName(getCustomCompanyLongName());
    customization.setCompanyShortName(getCustomCompanyShortName());
    customization.setProductDisplayName(getCustomProductDisplayName());
    customization.setProductShortName(getCustomProductShortName());
    customization.setHelpURL(getCustomHelpURL());
    customization.setMarketingURL(getCustomMarketingURL());
    customization.setInfoButtonOpensHelpURL(getCustomInfoButtonOpensHelpURL());
    customization.setBrandingBackgroundColorOffset(getCustomBrandingBackgroundColorOffset());

    // Versions
    customization.setVersionDTSSP(new DittoVersion(getCustomVersionDTSSP(), DittoVersionType.DT_SSP));
    // Current and minimum version strings are wrapped in DittoVersion with their type so setup()
    // and updateRequirement() can order them with compareTo.
    customization.setVersionSSP(new DittoVersion(getCustomVersionSSP(), DittoVersionType.SSP));

    // What the minimum versions are
    customization.setMinimumVersionDTSSP(new DittoVersion(getCustomMinimumVersionDTSSP(), DittoVersionType.DT_SSP));
    customization.setMinimumVersionSSP(new DittoVersion(getCustomMinimumVersionSSP(), DittoVersionType.SSP));

    // Get arbitrary customization
    customization.setCustomBrandingConnectCodeTerm(getCustomBrandingConnectCodeTerm());

    // QA only options
    if (Constants.QA_USAGE){
      // Sentinel and key are filled only when QA_USAGE is set; otherwise those fields keep
      // whatever DittoCustomization starts with.
      customization.setSentinel(getCustomSentinel());
      customization.setKey(getCustomKey());
    }

    return customization;
  }

  // ************************************************************
  // getDecodedBanner
  // ------------------------------------------------------------
  // Get decoded banner (if appropriate).
  // ************************************************************
  public Bitmap getDecodedBanner() {
    // The check and the decode both run under the lock, so a thread arriving while another decodes
    // waits and then reuses the cached bitmap, and a reset from setDecodedBanner() cannot land
    // halfway through.
    lock();

    try {
      // Decoding is lazy: once banner is non-null it is returned without asking the native side
      // again until setBranding() clears it.
      if (banner == null) {
        String encodedBanner = getEncodedBanner();

        // A null or empty encoded string leaves banner null, so the method returns null.
        if (encodedBanner != null && !encodedBanner.isEmpty()) {
          // Decodes Base64 with default flags; BitmapFactory.decodeByteArray returns null for
          // bytes that are not an image, which leaves banner null and lets the next call try
          // again.
          byte[] decodedString = Base64.decode(encodedBanner.getBytes(), 0, encodedBanner.length(), 0);

          banner = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
      }
    } catch (Exception exception) {
      // Exceptions such as IllegalArgumentException from malformed Base64 are printed and
      // swallowed; the method then returns whatever banner holds, null if nothing was decoded.
      exception.printStackTrace();
    } finally {
      unlock();
    }

    return banner;
  }

  // ************************************************************
  // setDecodedBanner
  // ------------------------------------------------------------
  // Reset the decoded banner.
  // ************************************************************
  private void setDecodedBanner() {
    // Takes the lock so this reset cannot interleave with the check and decode in
    // getDecodedBanner().
    lock();

    try {
      banner = null;
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }
  }

  // ************************************************************
  // getDecodedLogo
  // ------------------------------------------------------------
  // Get decoded logo (if appropriate).
  // ************************************************************
  public Bitmap getDecodedLogo() {
    // Same lazy, locked decode as getDecodedBanner(), using the native encoded logo and the logo
    // cache; null input or an undecodable image yields null.
    lock();

    try {
      if (logo == null) {
        String encodedLogo = getEncodedLogo();

        if (encodedLogo != null && !encodedLogo.isEmpty()) {
          byte[] decodedString = Base64.decode(encodedLogo.getBytes(), 0, encodedLogo.length(), 0);

          logo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }

    return logo;
  }

  // ************************************************************
  // setDecodedLogo
  // ------------------------------------------------------------
  // Reset the decoded logo.
  // ************************************************************
  private void setDecodedLogo() {
    // Locked reset of the logo cache, matching setDecodedBanner().
    lock();

    try {
      logo = null;
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }
  }

  // ************************************************************
  // doDisconnect
  // ------------------------------------------------------------
  // Actually disconnect the Ditto protocol to make sure the C++
  // object notified.
  // ************************************************************
  public void doDisconnect() {
    // The work is handed to Ditto.run rather than done inline; the task stops touchback, calls the
    // native disconnect() and clears isPassword so a later wantsPassword() can prompt again. It
    // leaves disconnectionExpectation as it is.
    getDitto().run(new Runnable() {
      @Override
      public void run() {
        touchbackStop();
        disconnect();
        isPassword.set(false);
    }});
  }

  // ************************************************************
  // doDisconnect
  // ------------------------------------------------------------
  // Disconnect, recording whether the disconnection is expected.
  // ************************************************************
  public void doDisconnect(boolean temporary) {
    // Forwards to disconnect(boolean); passing true marks the coming didDisconnect() as expected,
    // so no alert or screen change follows.
    disconnect(temporary);
  }

  // ************************************************************
  // disconnect
  // ------------------------------------------------------------
  // This is called when we want to disconnect.
  // ************************************************************
  public void disconnect(boolean temporary){
    // The flag is written and the lock released before doDisconnect() queues the native
    // disconnect, so didDisconnect() reads the new value.
    lock();

    try {
      // Overwrites rather than combines: disconnect(false) clears an expectation set earlier by a
      // bad-code callback.
      disconnectionExpectation = temporary;
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }

    doDisconnect();
  }

  // ************************************************************
  // changedState
  // ------------------------------------------------------------
  // This is called when the state changed.
  // ************************************************************
  public void changedState(ConnectionState oldState, ConnectionState newState){
    Logger.d(TAG, "State change: [\"" + Utilities.getIdentifier(oldState) + "\" -> \"" + Utilities.getIdentifier(newState) + "\"]");
    // Returns only when the stored state already equals both arguments; otherwise the listener is
    // told using the arguments as given, even if oldState differs from the stored state. Example:
    // stored DISCONNECTED and changedState(DISCONNECTED, DISCONNECTED) returns; stored
    // WAITING_ON_AUTH and the same call notifies and stores DISCONNECTED.
    if (state == oldState && state == newState){
      return;
    }

    if (listener != null) {
      listener.wrapperChangedState(
        this,
        oldState,
        newState
      );
    }

    // The listener runs before state is updated, so getState() inside its callback still returns
    // the previous value.
    state = newState;
  }

  // ************************************************************
  // begin
  // ------------------------------------------------------------
  // Register this as a handler.
  // ************************************************************
  @Override
  public void begin() {
    Logger.i(TAG, "!!! WRAPPER BEGIN !!!");

    Ditto ditto = getDitto();

    // Registration is skipped when Ditto.getInstance() yields null.
    if (ditto != null) {
      ditto.register(this);
    }
  }

  // ************************************************************
  // end
  // ------------------------------------------------------------
  // Unregister this as a handler.
  // ************************************************************
  @Override
  public void end() {
    Logger.i(TAG, "!!! WRAPPER END !!!");

    Ditto ditto = getDitto();

    if (ditto != null) {
      ditto.unregister(this);
    }

    // Native unregistration runs after Ditto unregistration, and also when there was no Ditto
    // instance.
    unregisterInstance();
  }

  // ************************************************************
  // getDittoHandlerClass
  // ------------------------------------------------------------
  // Get the handler class.
  // ************************************************************
  @Override
  public Class<?> getDittoHandlerClass() {
    return DittoWrapper.class;
  }

  // ************************************************************
  // getDittoActivity
  // ------------------------------------------------------------
  // Get the current activity if it exists.
  // ************************************************************
  @Override
  public DittoActivity getDittoActivity() {
    // These four getters all forward to the listener, so each returns null until setListener() is
    // called.
    if (listener == null) {
      return null;
    }

    return listener.getDittoActivity();
  }

  // ************************************************************
  // getDittoApplication
  // ------------------------------------------------------------
  // Get the application if it exists.
  // ************************************************************
  @Override
  public DittoApplication getDittoApplication() {
    if (listener == null) {
      return null;
    }

    return listener.getDittoApplication();
  }

  // ************************************************************
  // getDittoService
  // ------------------------------------------------------------
  // This checks for the running DittoService.
  // ************************************************************
  @Override
  public DittoService getDittoService() {
    if (listener == null) {
      return null;
    }

    return listener.getDittoService();
  }

  // ************************************************************
  // getDittoCapture
  // ------------------------------------------------------------
  // This checks for the running DittoCapture.
  // ************************************************************
  @Override
  public DittoCapture getDittoCapture() {
    if (listener == null) {
      return null;
    }

    return listener.getDittoCapture();
  }

  // ************************************************************
  // getDitto
  // ------------------------------------------------------------
  // Get the Ditto instance.
  // ************************************************************
  @Override
  public Ditto getDitto() {
    // Always the process-wide Ditto singleton; nothing about it is stored in this wrapper.
    return Ditto.getInstance();
  }

  // ************************************************************
  // getType
  // ************************************************************
  // Get handler type.
  // ************************************************************
  @Override
  public DittoHandlerType getType(){
    return DittoHandlerType.DittoWrapper;
  }

  // ************************************************************
  // getState
  // ************************************************************
  // Get state type.
  // ************************************************************
  public ConnectionState getState(){
    return state;
  }

  // ************************************************************
  // String Receivers from C++ Core
  // ************************************************************
  // Used to help call external code and debug the native code.
  // ************************************************************
  // appendLog
  @SuppressWarnings("unused")
  private void appendLog(String key, String TAG, String log) {
    // key must name a LogLevel constant exactly; Enum.valueOf throws IllegalArgumentException for
    // an unknown name and NullPointerException for null.
    Logger.logThere(
      LogLevel.valueOf(key),
      TAG,
      log
    );
  }

  // ************************************************************
  // updateRequirement
  // ------------------------------------------------------------
  // This is when versions of the DTSSP version are mismatched.
  // ************************************************************
  private void updateRequirement(
      String DTSSPVersionThis,
      String DTSSPVersionThat,
      String SSPVersionThis,
      String SSPVersionThat
  ){
    // Decides which side must update after a version disagreement: "This" is the local pair,
    // "That" the remote pair, and a positive compareTo means the local version is newer.
    DittoCustomization customization = getCustomization();

    DittoVersion dittoVersionDTSSPVersionThis = new DittoVersion(DTSSPVersionThis, DittoVersionType.DT_SSP);
    DittoVersion dittoVersionDTSSPVersionThat = new DittoVersion(DTSSPVersionThat, DittoVersionType.DT_SSP);
    DittoVersion dittoVersionSSPVersionThis = new DittoVersion(SSPVersionThis, DittoVersionType.SSP);
    DittoVersion dittoVersionSSPVersionThat = new DittoVersion(SSPVersionThat, DittoVersionType.SSP);

    int dtsspComparison = dittoVersionDTSSPVersionThis.compareTo(dittoVersionDTSSPVersionThat);
    int sspComparison = dittoVersionSSPVersionThis.compareTo(dittoVersionSSPVersionThat);

    String updateMessage = null;

    // Minimum versions
    DittoVersion minimumDTSSPVersion = null;
    DittoVersion minimumSSPVersion = null;

    // Gather this data.
    if (customization != null){
      // Minimums come from customization; when customization is null both stay null and are
      // replaced below by no-argument DittoVersion objects.
      minimumDTSSPVersion = customization.getMinimumVersionDTSSP();
      minimumSSPVersion = customization.getMinimumVersionSSP();

      // If our versions have inconsistencies.
      if (dittoVersionDTSSPVersionThis.compareTo(customization.getVersionDTSSP()) != 0 ||
          dittoVersionSSPVersionThis.compareTo(customization.getVersionSSP()) != 0){
        // Stops when the local versions passed in differ from those the native customization
        // reports.
        Logger.e(TAG, "Our versions have discrepancies with those provided in the disagreement callback!");
        return;
      }
    }

    // Set base DTSSP versions.
    if (minimumDTSSPVersion == null){
      minimumDTSSPVersion = new DittoVersion();
    }

    // Set base SSP versions.
    if (minimumSSPVersion == null){
      minimumSSPVersion = new DittoVersion();
    }

    // Never should call update if our versions are identical.
    if (dtsspComparison == 0 && sspComparison == 0){
      // Equal versions on both components leave nothing to update, so nothing is reported.
      Logger.e(TAG, "Update requirement signaled without appropriate version comparisons!");
      return;
    }

    boolean updateRequestedThisDTSSP = false;
    boolean updateRequestedThatDTSSP = false;
    boolean updateRequestedThisSSP = false;
    boolean updateRequestedThatSSP = false;

    // Each flag is true only for a strictly newer local version; equal counts as not newer.
    // Example: DTSSP equal and SSP older give false and false, which takes the lesser branch and
    // flags both local components.
    boolean dtsspRequirement = dtsspComparison > 0;
    boolean sspRequirement = sspComparison > 0;

    // Both newer: a remote component is flagged only when it is below its minimum. Neither newer:
    // both local components are flagged. Mixed: the local component that is not newer is flagged,
    // and the other remote one is flagged only if below its minimum.
    if (dtsspRequirement == sspRequirement){
      if (dtsspRequirement){
        Logger.w(TAG, "Our versions are greater!");

        // Their DTSSP version is lesser than minimum allowed.
        if (dittoVersionDTSSPVersionThat.compareTo(minimumDTSSPVersion) < 0){
          updateRequestedThatDTSSP = true;
        }

        // Their SSP version is lesser than minimum allowed.
        if (dittoVersionSSPVersionThat.compareTo(minimumSSPVersion) < 0){
          updateRequestedThatSSP = true;
        }
      } else {
        Logger.w(TAG, "Our versions are lesser!");

        updateRequestedThisDTSSP = true;
        updateRequestedThisSSP = true;
      }
    } else if (dtsspRequirement){
      Logger.w(TAG, "Our DTSSP version is greater but our SSP version is lesser!");

      updateRequestedThisSSP = true;

      // Their DTSSP version is lesser than minimum allowed.
      if (dittoVersionDTSSPVersionThat.compareTo(minimumDTSSPVersion) < 0){
        updateRequestedThatDTSSP = true;
      }
    } else {
      Logger.w(TAG, "Our SSP version is greater but our DTSSP version is lesser!");

      updateRequestedThisDTSSP = true;

      // Their SSP version is lesser than minimum allowed.
      if (dittoVersionSSPVersionThat.compareTo(minimumSSPVersion) < 0){
        updateRequestedThatSSP = true;
      }
    }

    Logger.w(TAG,
        "This DTSSP Update = " + updateRequestedThisDTSSP + " | " +
            "That DTSSP Update = " + updateRequestedThatDTSSP + " | " +
            "This SSP Update = " + updateRequestedThisSSP + " | " +
            "That SSP Update = " + updateRequestedThatSSP
    );

    // The other side is outdated.
    if (updateRequestedThatDTSSP || updateRequestedThatSSP) {
      // Any remote flag selects the receiver-update text, otherwise the sender-update text, in
      // both cases only for the Sender role; any other role leaves updateMessage null and ends at
      // the null check. The else branch runs whenever no remote flag is set, whatever the local
      // flags hold.
      switch (getDittoApplication().getRole()) {
        case Sender:
          updateMessage = getDittoActivity().getString(R.string.update_receiver);
          break;
        default:
          break;
      }
    } else // This side is outdated.
    {
      switch (getDittoApplication().getRole()) {
        case Sender:
          updateMessage = getDittoActivity().getString(R.string.update_sender);
          break;
        default:
          break;
      }
    }

    // If our message is empty.
    if (updateMessage == null) {
      Logger.e(TAG, "Null update requirement message!");
      return;
    }

    // The message reaches the user only through the listener.
    if (listener != null) {
      listener.onUpdateRequirement(updateMessage);
    }
  }

  // ************************************************************
  // gotConfigForRoomCode
  // ------------------------------------------------------------
  // Called when the configuration for a room code was fetched,
  // or when fetching it failed.
  // ************************************************************
  private void gotConfigForRoomCode(final String ipAddress, final RoomError roomError){
    // An error other than NONE wins even when an address is present; branding is reset and the
    // listener gets the error.
    if (roomError != null && !roomError.equals(RoomError.NONE)){
      setBranding();

      if (listener != null) {
        listener.roomCodeConfigError(
          roomError
        );
      }

      return;
    }
    // A null or blank address is also a failure, and the listener then receives roomError as
    // passed, which may be null or NONE. Example: "  " trims to "" and takes the blank branch.
    if (ipAddress == null){
      setBranding();

      if (listener != null) {
        listener.roomCodeConfigError(
          roomError
        );
      }

      return;
    } else if (ipAddress.trim().isEmpty()){
      setBranding();

      if (listener != null) {
        listener.roomCodeConfigError(
          roomError
        );
      }

      return;
    }

    // Decodes and caches the new banner and logo before the listener is told, so its handlers get
    // cached bitmaps from the getters.
    this.getDecodedBanner();
    this.getDecodedLogo();

    if (listener != null) {
      listener.gotConfigForRoomCode(
        ipAddress
      );
    }
  }

  // ************************************************************
  // gettingConfigForRoomCode
  // ------------------------------------------------------------
  // When we're actively fetching the configuration for a room
  // code.
  // ************************************************************
  private void gettingConfigForRoomCode(final String ipAddress){
    // Clears cached branding before the new configuration arrives, so images from a previous room
    // are not reused.
    setBranding();

    if (listener == null) {
      return;
    }

    listener.gettingConfigForRoomCode(ipAddress);
  }

  // ************************************************************
  // badIPAddress
  // ------------------------------------------------------------
  // When we've provided a bad IP address.
  // ************************************************************
  private void badIPAddress(final DirectConnectError error) {
    // Marks the following disconnection as expected before notifying, so didDisconnect() skips its
    // alert and screen change; forgetEverything() then runs on the native side after the listener
    // returns.
    lock();

    try {
      disconnectionExpectation = true;
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }

    if (listener != null) {
      listener.badIPAddress(
        error
      );
    }

    forgetEverything();
  }

  // ************************************************************
  // badQuickConnectCode
  // ------------------------------------------------------------
  // When we've provided a bad QC code.
  // ************************************************************
  private void badQuickConnectCode(final DirectConnectError error) {
    // Same sequence as badIPAddress(): expect the disconnect, notify the listener, clear native
    // state.
    lock();

    try {
      disconnectionExpectation = true;
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }

    if (listener != null) {
      listener.badQuickConnectCode(
          error
      );
    }

    forgetEverything();
  }

  // ************************************************************
  // badQRCode
  // ------------------------------------------------------------
  // When we've provided a bad QR code.
  // ************************************************************
  private void badQRCode(final DirectConnectError error) {
    // Same sequence as badIPAddress(), for a rejected QR code.
    lock();

    try {
      disconnectionExpectation = true;
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }

    if (listener != null) {
      listener.badQRCode(
          error
      );
    }

    forgetEverything();
  }

  // ************************************************************
  // failsSSPNegotiation
  // ------------------------------------------------------------
  // When our SSP negotiation fails.
  // ************************************************************
  private void failsSSPNegotiation(final DirectConnectError error) {
    // Unlike the bad-code callbacks, this sets no disconnection expectation and calls no
    // forgetEverything(); it only forwards the error.
    if (listener != null) {
      listener.failsSSPNegotiation(
          error
      );
    }
  }

  // ************************************************************
  // cacheLimitError
  // ------------------------------------------------------------
  // This is when a cache limit error is reported.
  // ************************************************************
  private void cacheLimitError(final DirectConnectError error) {
    // Only forwards the error; no state changes here.
    if (listener != null) {
      listener.cacheLimitError(
          error
      );
    }
  }

  // ************************************************************
  // showMessage
  // ------------------------------------------------------------
  // This shows a message to the user.
  // ************************************************************
  private void showMessage(String message){
    // Drops the message when no application is reachable through the listener.
    if (getDittoApplication() == null){
      return;
    }

    getDittoApplication().showMessage(message);
  }

  // ************************************************************
  // didConnect
  // ------------------------------------------------------------
  // This is called when we've connected.
  // ************************************************************
  public void didConnect() {
    // Clearing the expectation here means a later drop of this connection is treated as unexpected
    // and alerts the user.
    lock();

    try {
      disconnectionExpectation = false;
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }

    if (listener == null) {
      return;
    }

    listener.didConnect();
  }

  /**
   * Also clears the expectation, then forwards the failure to the listener.
   */
  public void didNotConnect(){
    lock();

    try {
      disconnectionExpectation = false;
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }

    if (listener == null) {
      return;
    }

    listener.didNotConnect();
  }

  // ************************************************************
  // didStop
  // ------------------------------------------------------------
  // Called when streaming has stopped.
  // ************************************************************
  public void didStop() {
    // Logs and returns when no listener is set; otherwise the stop is only forwarded.
    Logger.i(TAG, "Did Stop");

    if (listener == null) {
      Logger.w(TAG, "Did Stop Without Listener");
      return;
    }

    listener.didStop();
  }

  // ************************************************************
  // didDisconnect
  // ------------------------------------------------------------
  // This is triggered when we've successfully disconnected.
  // ************************************************************
  public void didDisconnect(){
    // An expected disconnect ends once the state is set to DISCONNECTED; an unexpected one resets
    // branding and, unless the stored state was WAITING_ON_AUTH, queues an error alert, stops the
    // service and returns to the room-connection screen.
    lock();

    // Reads the expectation flag under the lock without clearing it. A flag set by
    // disconnect(true) or a bad-code callback stays set until didConnect(), didNotConnect() or
    // getDisconnectionExpectation() resets it.
    boolean disconnectionExpectation = false;

    try {
      disconnectionExpectation = this.disconnectionExpectation;
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }

    // State is set directly rather than through changedState(), so the listener is not told about
    // this transition.
    ConnectionState oldState = state;
    state = ConnectionState.DISCONNECTED;

    // Branding is left untouched on an expected disconnect.
    if (disconnectionExpectation){
      Logger.w(
          TAG,
          "We expected this disconnection event to occur, so there is no need to forcibly return to room connection screen with an error message prompt right now"
      );
      return;
    } else {
      setBranding();
    }

    // Uses the state captured before the overwrite above, so an unexpected drop during
    // authentication ends quietly after the branding reset.
    if (oldState != null){
      if (oldState.equals(ConnectionState.WAITING_ON_AUTH)){
        Logger.w(
            TAG,
            "A disconnection event occurred during the authentication process, which is expected and so we do not respond with any user alert"
        );
        return;
      }
    }

    // The alert is built inside a Ditto.run task and posted to the UI thread; application and
    // activity are checked again inside because the task may run later.
    getDitto().run(new Runnable() {
      @Override
      public void run() {
        if (getDittoApplication() == null){
          return;
        }

        if (getDittoActivity() == null){
          return;
        }

        getDittoActivity().runOnUiThread(
          new AlertShower(
              getDittoActivity().getSupportFragmentManager(),
              "RECEIVER_DISCONNECT",
              getDittoApplication().getDisconnectedReceiver(),
              getDittoActivity().getString(R.string.disconnected_receiver_body),
              ContextCompat.getColor(getDittoActivity(), R.color.color_error),
              null,
            getDittoActivity().getString(R.string.okay),
            "",
            false
          )
        );
      }
    });

    // These checks run at once, independent of the queued alert task.
    if (getDittoApplication() == null){
      return;
    }

    if (getDittoActivity() == null){
      return;
    }

    // The service stop happens on the calling thread; only the fragment switch is posted to the UI
    // thread, which checks the activity again.
    getDittoActivity().stopService();

    getDittoActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (getDittoActivity() == null){
          return;
        }

        getDittoActivity().showRoomConnectionFragment();
    }});
  }

  // ************************************************************
  // didNetworkChange
  // ------------------------------------------------------------
  // This is called when the network changed.
  // ************************************************************
  private void didNetworkChange() {
    // Forwards the network change only when a listener is set.
    if (listener == null) {
      return;
    }

    listener.didNetworkChange();
  }

  // ************************************************************
  // Lock
  // ************************************************************
  @Override
  public void lock() {
    // Blocks until the lock is held; each call must be matched by one unlock() on the same thread.
    lock.lock();
  }

  @Override
  public void lockInterruptibly() throws InterruptedException {
    lock.lockInterruptibly();
  }

  @Override
  public boolean tryLock() {
    // Returns false at once when another thread holds the lock.
    return lock.tryLock();
  }

  @Override
  public boolean tryLock(long time, @NonNull TimeUnit unit) throws InterruptedException {
    // Waits at most the given time; throws InterruptedException if the thread is interrupted while
    // waiting.
    return lock.tryLock(
      time,
      unit
    );
  }

  @Override
  public void unlock() {
    // ReentrantLock throws IllegalMonitorStateException when the calling thread does not hold it.
    lock.unlock();
  }

  @NonNull
  @Override
  public Condition newCondition() {
    // The condition belongs to the underlying lock, so await() and signal() need that lock held.
    return lock.newCondition();
  }

  // ************************************************************
  // getDisconnectionExpectation
  // ************************************************************
  public boolean getDisconnectionExpectation() {
    // Read-and-clear under the lock: after disconnect(true), two calls give true and then false.
    lock();

    boolean disconnectionExpectation = false;

    try {
      disconnectionExpectation = this.disconnectionExpectation;

      if (this.disconnectionExpectation) {
        this.disconnectionExpectation = false;
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      unlock();
    }

    return disconnectionExpectation;
  }

  // ************************************************************
  // wantsPassword
  // ------------------------------------------------------------
  // This function is called when the receiver wants a password.
  // ************************************************************
  public void wantsPassword() {
    // A pending prompt makes repeat requests return at once, without a second dialog or a listener
    // call.
    if (isPassword.get()){
      return;
    }

    // The flag is set before the activity check, so with no activity no dialog appears,
    // onWantPassword is not called, and the flag stays true until doDisconnect() or a valid entry
    // clears it.
    isPassword.set(true);

    if (getDittoActivity() == null){
      return;
    }

    getDittoActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getDittoActivity());
        builder.setTitle(getDittoActivity().getString(R.string.password_title));

        // What the user types.
        final EditText input = new EditText(getDittoActivity());
        // Numeric keyboard with masked digits.
        input.setInputType(
          InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
        );

        builder.setView(input);

        // Clicking okay.
        builder.setNeutralButton(getDittoActivity().getString(R.string.password_enter), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Only the length is checked here; any entry of exactly PASSWORD_LENGTH characters is
            // sent to the native side through that.enterPassword.
            String password = input.getText().toString();

            // Check length of password here.
            if (password.length() == Constants.PASSWORD_LENGTH){
              // Cleared before sending so a following wantsPassword() call can prompt again.
              isPassword.set(false);
              that.enterPassword(password);
              dialog.dismiss();

              if (listener == null) {
                return;
              }

              listener.onEnterPassword();

              return;
            }

            // Wrong length: the user is told the required length, and when a fragment is active
            // the attempt ends by disconnecting; both branches below reach doDisconnect(), whose
            // queued task clears isPassword.
            if (getDittoActivity() == null){
              return;
            }

            DittoFragment activeFragment = getDittoActivity().getActiveFragment();

            // Show reason why alert is failing.
            if (getDittoApplication() != null) {
              getDittoApplication().showMessage(getDittoActivity().getString(
                R.string.password_length,
                getDittoApplication().getName(DittoRole.Receiver)
              ));
            }

            // If not null.
            if (activeFragment != null) {
              // Handle alert launch condition.
              if (!Utilities.checkCompatibility(activeFragment.getDittoHandlerClass(), ShareScreenFragment.class)) {
                // Outside the share-screen fragment the attempt is handled as a failed connection:
                // disconnect marked expected, then didNotConnect().
                doDisconnect(true);
                didNotConnect();
              } else {
                // On the share-screen fragment kill() disconnects, moves the state to DISCONNECTED
                // and stops the service if it runs.
                kill();
              }
            }
          }
        });

        // Cancelling the dialog ends the attempt the same way as a wrong-length entry, without the
        // length message.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (getDittoActivity() == null){
              return;
            }

            DittoFragment activeFragment = getDittoActivity().getActiveFragment();

            // If not null.
            if (activeFragment != null) {
              // Handle alert launch condition.
              if (!Utilities.checkCompatibility(activeFragment.getDittoHandlerClass(), ShareScreenFragment.class)) {
                doDisconnect(true);
                didNotConnect();
              } else {
                kill();
              }
            }
          }
        });

        builder.show();
      }
    });

    if (listener == null) {
      return;
    }

    // The listener is told right after the dialog is posted, before the user answers.
    listener.onWantPassword();
  }

  // ************************************************************
  // didTurnOffScreen
  // ------------------------------------------------------------
  // This is for when the user requests to turn off the screen.
  // ************************************************************
  public void didTurnOffScreen() {
    // Acts only when the application reports the screen as turned off; kill() then runs inside the
    // Ditto.run task, and an active share-screen fragment is redrawn as DISCONNECTED on the UI
    // thread.
    getDitto().run(new Runnable() {
      @Override
      public void run() {
        if (getDittoApplication() == null){
          return;
        }

        if (!getDittoApplication().getIsScreenTurnedOff()) {
          return;
        }

        if (getDittoActivity() == null){
          return;
        }

        // Disconnect
        kill();

        getDittoActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (getDittoActivity() == null){
              return;
            }

            DittoFragment activeFragment = getDittoActivity().getActiveFragment();

            // If not null.
            if (activeFragment != null) {
              // Handle alert launch condition.
              if (Utilities.checkCompatibility(activeFragment.getDittoHandlerClass(), ShareScreenFragment.class)) {
                ((ShareScreenFragment)activeFragment).updateUI(ConnectionState.DISCONNECTED, false);
              }
            }
          }
        });
      }
    });
  }

  // ************************************************************
  // applyCustomBackground
  // ------------------------------------------------------------
  // Apply the custom background gradient to the activity root.
  // ************************************************************
  public void applyCustomBackground() {
    // Queued through Ditto.run, then the drawing is posted to the UI thread, where views may be
    // changed; customization is read inside the UI task, so it reflects native values when the
    // task runs.
    getDitto().run(new Runnable() {
      @Override
      public void run() {
        Utilities.preventThreadLock();

        if (getDitto() == null){
          return;
        }

        if (getDitto().getDittoActivity() == null){
          return;
        }

        getDitto().getDittoActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            DittoCustomization customization = getCustomization();
            if (customization == null){
              Logger.w(TAG, "Null customization!");
              return;
            }

            // An empty begin or end color string leaves the current background as it is.
            if (customization.getBrandingBackgroundColorBegin().length() == 0 ||
                customization.getBrandingBackgroundColorEnd().length() == 0){
              Logger.w(TAG, "Null custom background gradient!");
              return;
            }

            // Two-stop gradient: color[0] from the begin string is the top and color[1] from the
            // end string the bottom, per TOP_BOTTOM.
            int[] color = new int[2];

            color[0] = Utilities.parseColor(
                getDitto().getDittoActivity(),
                customization.getBrandingBackgroundColorBegin()
            );

            color[1] = Utilities.parseColor(
                getDitto().getDittoActivity(),
                customization.getBrandingBackgroundColorEnd()
            );

            Logger.d(TAG, "Custom background gradient: " + Utilities.getIntegerArrayString(color));

            getDitto().getDittoActivity().getRoot().setBackground(
                new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    color
                )
            );

            // Once the custom gradient is on the root, the root_gradient view is made invisible;
            // INVISIBLE keeps its layout space, unlike GONE.
            getDitto().getDittoActivity().getRoot().findViewById(R.id.root_gradient).setVisibility(
              View.INVISIBLE
            );
          }
        });
      }
    });
  }

  // ************************************************************
  // lastActivity
  // ************************************************************
  // This is if the wrapper has become inactive.
  // ************************************************************
  @SuppressWarnings("unused")
  private void lastActivity(long diff){
    // Forwards diff to the listener unchanged; nothing happens without a listener.
    if (listener == null) {
      return;
    }

    listener.onLastActivity(diff);
  }

  // ************************************************************
  // getAgreedVersions
  // ------------------------------------------------------------
  // When we want to show what versions we agreed on.
  // ************************************************************
  public String getAgreedVersions(Context context){
    // Returns "" for a null context; otherwise a string that starts with a newline, e.g. agreed
    // versions a and b give "\n<DT-SSP label>: \"a\"\n<SSP label>: \"b\"", labels taken from
    // R.string.version_dtssp and version_ssp.
    if (context == null){
      return "";
    }

    String dtsspVersion = getAgreedVersionDTSSP();
    String sspVersion = getAgreedVersionSSP();

    String text = "";
    text += "\n";

    text += context.getString(R.string.version_dtssp);
    text += ": ";
    text += "\"";
    text += dtsspVersion;
    text += "\"";

    text += "\n";

    text += context.getString(R.string.version_ssp);
    text += ": ";
    text += "\"";
    text += sspVersion;
    text += "\"";

    return text;
  }

  // ************************************************************
  // Stats Capture
  // ************************************************************
  public ArrayList<StatsCaptureReport> getLocalStatsCaptureReports(){
    // Returns the live list, not a copy, so changes by the caller affect the wrapper's reports.
    return localStatsCaptureReports;
  }
  public ArrayList<StatsCaptureReport> getRemoteStatsCaptureReports(){
    return remoteStatsCaptureReports;
  }
  public void clearReports() {
    // Empties both lists in place; references handed out earlier see the change.
    this.localStatsCaptureReports.clear();
    this.remoteStatsCaptureReports.clear();
  }

  // ************************************************************
  // kill
  // ************************************************************
  // When we need to forcibly disconnect for many reasons.
  // ************************************************************
  private void kill(){
    // doDisconnect(true) marks the coming didDisconnect() as expected so it shows no alert;
    // changedState then notifies the listener unless the state is already DISCONNECTED.
    doDisconnect(true);
    changedState(state, ConnectionState.DISCONNECTED);

    // The service is stopped only when the activity reports it running.
    if (getDittoActivity().getIsServiceRunning()){
      // Stop Ditto service.
      getDittoActivity().stopService();
    }
  }

  // ************************************************************
  // read
  // ************************************************************
  // Read from a file provided a known path.
  // ************************************************************
  private String read(String path) {
    // A null path returns null without touching the file system.
    if (path == null){
      return null;
    }

    return Utilities.read(path);
  }

  // ************************************************************
  // write
  // ************************************************************
  // Write into a file provided a known path.
  // ************************************************************
  private boolean write(String path, String data) {
    // Returns false for a null path or data, otherwise the result of Utilities.write.
    if (path == null || data == null){
      return false;
    }

    // String.split drops trailing empty strings: "a\nb\n" gives two lines, "a" and "b", while ""
    // gives one empty line.
    String[] array = data.split("\n");

    // One entry per line.
    ArrayList<String> arrayList = new ArrayList<>();
    for (int i = 0; i != array.length; ++i){
      arrayList.add(array[i]);
    }

    return Utilities.write(path, arrayList);
  }

  // *****************************************************
  // toolbarTimer
  // -----------------------------------------------------
  // This is triggered when a toolbar timer is signaled.
  // *****************************************************
  private void toolbarTimer() {
    if (getDittoActivity() == null){
      return;
    }

    getDittoActivity().toolbarTimer();
  }

  // *****************************************************
  // hasLocalStatsCaptureReport
  // -----------------------------------------------------
  // This is triggered when we have a stats capture report.
  // *****************************************************
  private void hasLocalStatsCaptureReport(HashMap<String, Object> hashMap, boolean greater, long first, long second) {
    // Reports are kept only when both QA_USAGE and STATS_CAPTURE_USAGE are set; when an activity
    // exists it must be capturing, but with no activity the report is still stored.
    if (!Constants.QA_USAGE || !Constants.STATS_CAPTURE_USAGE){
      return;
    }

    if (getDittoActivity() != null){
      if (!getDittoActivity().getIsCapturingStats()){
        return;
      }
    }

    // The list grows by one per accepted report until clearReports() empties it.
    this.localStatsCaptureReports.add(new StatsCaptureReport(
        hashMap,
        greater,
        first,
        second
    ));
  }

  /**
   * Same filtering as hasLocalStatsCaptureReport, storing into the remote list.
   */
  private void hasRemoteStatsCaptureReport(HashMap<String, Object> hashMap, boolean greater, long first, long second) {
    if (!Constants.QA_USAGE || !Constants.STATS_CAPTURE_USAGE){
      return;
    }

    if (getDittoActivity() != null){
      if (!getDittoActivity().getIsCapturingStats()){
        return;
      }
    }

    this.remoteStatsCaptureReports.add(new StatsCaptureReport(
        hashMap,
        greater,
        first,
        second
    ));
  }

  // *****************************************************
  // didCompleteGatheringReports
  // -----------------------------------------------------
  // This is triggered when we have sent over reports to a
  // particular destination, and it could have errored or
  // succeeded.
  // *****************************************************
  private void didCompleteGatheringReports(final String message, final String uuid, final String internalError) {
    // Needs only STATS_CAPTURE_USAGE, not QA_USAGE as the report collectors do.
    if (!Constants.STATS_CAPTURE_USAGE){
      return;
    }

    Logger.i(TAG, "REPORT COMPLETION \"" + message + "\" \"" + uuid + "\" \"" + internalError + "\"");

    // A null or empty internalError counts as success; a success with a null or empty uuid shows
    // nothing.
    if (internalError == null || internalError.isEmpty()){
      if (uuid != null && !uuid.isEmpty()) {
        // The uuid is stored before the alert is posted, so onDeny() has it when the user asks to
        // copy.
        webSubmissionUUID = uuid;

        // Passing this as the AlertListener routes this alert's callbacks to onConfirm(),
        // onDeny(), onBack() and onShow() here; onShow() recognises it by its tag.
        getDittoActivity().runOnUiThread(
            new AlertShower(
                getDittoActivity().getSupportFragmentManager(),
                "GATHERING_REPORTS_COMPLETION_SUCCESS",
                getDittoActivity().getString(R.string.stats_refer),
                Utilities.getHTML(
                    getDittoActivity().getString(
                        R.string.web_report_token,
                        uuid
                    )
                ),
                null,
                null,
                getDittoActivity().getString(R.string.okay),
                getDittoActivity().getString(R.string.copy),
                false,
                this
            )
        );
      }
    } else {
      // The failure alert has no listener and shows internalError in its body, in the error color.
      getDittoActivity().runOnUiThread(
        new AlertShower(
          getDittoActivity().getSupportFragmentManager(),
          "GATHERING_REPORTS_COMPLETION_FAILURE",
          getDittoActivity().getString(R.string.stats_done),
          Utilities.getHTML(
              getDittoActivity().getString(
                  R.string.report_submission_problem,
                  internalError
              )
          ),
          ContextCompat.getColor(getDittoActivity(), R.color.color_error),
          null,
          getDittoActivity().getString(R.string.okay),
          "",
          false
        )
      );
    }
  }

  // *****************************************************
  // reportGatheringTimer
  // -----------------------------------------------------
  // Tells the user about the report gathering timer.
  // *****************************************************
  private void reportGatheringTimer(){
    // Shown as a plain message, and only when the application is reachable.
    if (getDittoApplication() != null){
      getDittoApplication().showMessage(
        getDittoActivity().getString(R.string.report_gathering_timer)
      );
    }
  }

  // ************************************************************
  // touchbackShow
  // ************************************************************
  private void touchbackShow(){
    if (!Boolean.parseBoolean("false")){
      return;
    }

    if (getDittoApplication() == null){
      return;
    }

    if (!getDittoApplication().getIsActivityFocused()){
      return;
    }

    if (getDittoActivity() == null){
      return;
    }

    getDittoActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(getDittoActivity());
          builder.setTitle(getDittoActivity().getString(R.string.touchback_title));

          TextView text = new TextView(getDittoActivity());
          text.setText(getDittoActivity().getString(R.string.touchback_body));

          builder.setView(text);

          builder.setPositiveButton(getDittoActivity().getString(R.string.touchback_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (getDittoActivity() == null){
                return;
              }

              that.touchbackConfirm();
            }
          });

          builder.setNegativeButton(getDittoActivity().getString(R.string.touchback_deny), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (getDittoActivity() == null){
                return;
              }

              that.touchbackDeny();
            }
          });

          builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              if (getDittoActivity() == null){
                return;
              }

              that.touchbackDeny();
            }
          });

          builder.show();
        }
    });
  }

  // ************************************************************
  // touchbackHide
  // ************************************************************
  private void touchbackHide(){
    if (!Boolean.parseBoolean("false")){
      return;
    }
  }

  // ************************************************************
  // touchbackStart
  // ************************************************************
  private void touchbackStart(){
    if (!Boolean.parseBoolean("false")){
      return;
    }

    // If we're already tracking, don't bother tracking again.
    if (touchback.get()){
      return;
    }

    touchback.set(true);

    if (getDittoApplication() != null){
      getDittoApplication().showMessage("Touchback started");
    }

    if (getDittoWrapperContext() != null){
      getDittoWrapperContext().startService(
          new Intent(getDittoWrapperContext(), MouseTouchback.class)
      );
    }
  }

  // ************************************************************
  // touchbackStop
  // ************************************************************
  private void touchbackStop(){
    if (!Boolean.parseBoolean("false")){
      return;
    }

    // If we're not tracking, don't bother stopping again.
    if (!touchback.get()){
      return;
    }

    touchback.set(false);

    if (getDittoApplication() != null){
      getDittoApplication().showMessage("Touchback stopped");
    }

    if (getDittoWrapperContext() != null){
      getDittoWrapperContext().stopService(
          new Intent(getDittoWrapperContext(), MouseTouchback.class)
      );
    }
  }

  // *****************************************************
  // forceKeyFrame
  // -----------------------------------------------------
  // When we want to force a key frame reset in the C++.
  // *****************************************************
  public boolean forceKeyFrame(){
    // Returns false when no capture object is reachable through the listener, otherwise the
    // capture's own result.
    Logger.i(TAG, "Force Key Frame");

    DittoCapture dittoCapture = getDittoCapture();

    // Null check
    if (dittoCapture == null){
      return false;
    }

    return dittoCapture.forceKeyFrame();
  }

  // *****************************************************
  // onConfirm
  // -----------------------------------------------------
  // When a specific alert confirm button is pressed.
  // *****************************************************
  @Override
  public boolean onConfirm(@NonNull Alert alert) {
    // Reset UUID.
    webSubmissionUUID = null;

    // Returns true after clearing the stored submission token.
    return true;
  }

  // *****************************************************
  // onDeny
  // -----------------------------------------------------
  // When a specific alert deny button is pressed.
  // *****************************************************
  @Override
  public boolean onDeny(@NonNull Alert alert) {
    // Copies webSubmissionUUID to the clipboard under the web_report_token_label label and reports
    // success or failure as a message; with no token or no application it only reports an error.
    // Every path returns false, unlike onConfirm() and onBack().
    DittoApplication dittoApplication = getDittoApplication();

    // If this UUID is null.
    if (webSubmissionUUID == null){
      // If application presents.
      if (dittoApplication != null){
        dittoApplication.showMessage(dittoApplication.getString(
            R.string.copy_error
        ));
      } else {
        Logger.e(TAG, "Copy error!");
      }

      return false;
    }

    // If application presents.
    if (dittoApplication != null){
      // If clipboard copy success.
      if (Utilities.clipboard(
          dittoApplication,
          dittoApplication.getString(
              R.string.web_report_token_label
          ),
          webSubmissionUUID
      )){
        dittoApplication.showMessage(dittoApplication.getString(
            R.string.web_report_token_copy
        ));
      } else { // If clipboard copy failure.
        dittoApplication.showMessage(dittoApplication.getString(
            R.string.copy_error
        ));
      }
    } else {
      Logger.e(TAG, "Copy error!");
    }

    return false;
  }

  // *****************************************************
  // onBack
  // -----------------------------------------------------
  // When a specific alert back button is pressed.
  // *****************************************************
  @Override
  public boolean onBack(@NonNull Alert alert) {
    // Dismisses the alert itself, then returns true.
    alert.dismiss();

    return true;
  }

  // *****************************************************
  // onShow
  // -----------------------------------------------------
  // When the report submission alert shows, hide the
  // header icons.
  // *****************************************************
  @Override
  public void onShow(@NonNull Alert alert) {
    // The tag match ignores case; every other alert keeps its header icons.
    if (alert.getTag().equalsIgnoreCase("GATHERING_REPORTS_COMPLETION_SUCCESS")){
      alert.
          getHeader().
          findViewById(R.id.alert_header_icon).
          setVisibility(View.GONE);
      alert.
          getHeader().
          findViewById(R.id.alert_header_icon_fake).
          setVisibility(View.GONE);
    }
  }

  @Override
  public DittoWrapper getDittoWrapper() {
    return this;
  }

  // *****************************************************
  // Native Functions
  // *****************************************************
  private native void setup(Context context, String version);
  /**
   * Gets only a WeakReference, so the native registration alone does not keep this wrapper from
   * garbage collection; setup() always passes false for development. Calling any native method
   * here before its library is loaded throws UnsatisfiedLinkError.
   */
  private native void registerInstance(WeakReference<DittoWrapper> wrapper, String name, String cache, String version, boolean development);
  private native void unregisterInstance();
  private native void setError(String error);
  public native void share();
  public native void unshare();
  public native boolean startGatheringReports(String query);
  public native boolean stopGatheringReports();
  public native String getAgreedVersionDTSSP();
  public native String getAgreedVersionSSP();
  public native boolean showHelp();
  public native void setQuery(boolean query);
  /**
   * Clears native-side state; the bad-code callbacks call it after notifying the listener.
   */
  public native void forgetEverything();
  public native boolean getConfigWithRoomCode(String roomCode);
  public native boolean getConfigWithQR(String jsonString);
  public native boolean getConfigWithEndpointAddress(String endpointAddress);
  public native boolean checkConnection();
  public native boolean connect();
  /**
   * Private; the password dialog reaches it through that.
   */
  private native void enterPassword(String password);
  public native boolean reconnect();
  public native boolean disconnect();
  public native void turnOffScreen(double duration);
  public native void turnOnScreen();
  public native void startToolbarTimer(double duration);
  public native void stopToolbarTimer();
  public native void captureTimestampStat(int stat, int value);
  public native void captureCountStat(int stat, int count);
  public native void startStats();
  public native void stopStats();
  public native boolean sendVideoData(byte[] data, long presentTimestampUs, int width, int height, byte[] extra, boolean codecFlags);
  public native boolean sendAudioData(byte[] data, long presentTimestampUs, int rate, int channels, int encoding, boolean codecFlags);

  // Getters
  public native String getEndpointAddress();
  public native String getConnectionLabels();
  public native String getConnectionLabel();
  public native String getRoomCode();
  public native String getRoomName();
  public native String getOrganizationName();
  private native String getCustomCompanyShortName();
  private native String getCustomCompanyDisplayName();
  private native String getCustomCompanyLongName();
  private native String getCustomProductShortName();
  private native String getCustomProductDisplayName();
  private native String getCustomHelpURL();
  private native String getCustomBrandingBackgroundColorBegin();
  private native String getCustomBrandingBackgroundColorEnd();
  private native String getCustomBrandingConnectText();
  private native String getCustomBrandingConnectTextColor();
  private native String getCustomBrandingConnectButtonBackgroundColor();
  private native String getCustomBrandingConnectButtonTextColor();
  private native String getCustomBrandingHighlightColor();
  private native String getCustomMarketingURL();
  private native String getCustomMinimumVersionDTSSP();
  private native String getCustomMinimumVersionSSP();
  private native String getCustomSentinel();
  private native String getCustomKey();
  private native String getCustomVersionDTSSP();
  private native String getCustomVersionSSP();
  /**
   * Supply the Base64 text that getDecodedBanner() and getDecodedLogo() decode and cache.
   */
  private native String getEncodedBanner();
  private native String getEncodedLogo();
  private native boolean getCustomInfoButtonOpensHelpURL();
  private native double getCustomBrandingBackgroundColorOffset();
  public native String getCustomBrandingConnectCodeTerm();

  // Touchback
  private native void touchbackConfirm();
  private native void touchbackDeny();
  private void touchbackTouch(float x, float y){}
}
