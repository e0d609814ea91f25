/*
 * Runs the sender's connect screen: the user types a room code or an address, or scans a QR code,
 * and the fragment asks the Ditto wrapper for a config and then connects. The wrapper reports back
 * through gettingConfigForRoomCode, gotConfigForRoomCode, the error methods, didConnect and
 * didNotConnect, and these post their view changes through runOnUiThread. Two build flags split
 * the flow. With Constants.API_SERVER_USAGE every text change looks the code up, and the user
 * presses connect once a config arrives. With Constants.ADDRESS_USAGE the connect button requests
 * a config for the address, and the config callback then performs the connect. The
 * callbackExpectation field carries the pending request between these calls.
 */
package com.ixverix.dittosenderlib;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixverix.dittobarcodes.QRCode;
import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.dittosenderlib.ui.ImageDrawable;
import com.ixverix.dittosenderlib.ui.TextEntry;
import com.ixverix.dittosenderlib.ui.TextEntryListener;

public class RoomConnectionFragment extends DittoFragment implements View.OnClickListener, View.OnFocusChangeListener, TextEntryListener, View.OnLayoutChangeListener {

    private final static String TAG = "DT-RoomFrag";
    private RoomConnectionFragment that = this;
    private ImageDrawable checkmark;
    private ProgressBar progress;
    private ImageDrawable logo;
    private ImageDrawable qr;
    private TextEntry roomCode;
    private Button connect;
    private View root;
    /**
     * Which request this fragment started and still awaits: ROOM_CODE from onChange, DIRECT from
     * doConnect, QR from onBarcodeRead. gotConfigForRoomCode branches on it and, in that branch,
     * resets it to null.
     */
    private ConnectionType callbackExpectation;
    private LinearLayout qrSlot;

    /**
     * Creates the fragment with no arguments; views are wired later in onViewCreated.
     */
    public static RoomConnectionFragment getNew() {
        RoomConnectionFragment dittoFrag = new RoomConnectionFragment();
        return dittoFrag;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DittoCustomization customization = Ditto.getInstance().getDittoWrapper().getCustomization();

        // If the network status reports false while the service is still running, the service is
        // stopped before the form is set up.
        if (!Ditto.getInstance().getDittoActivity().getNetworkStatus().getStatus() && Ditto.getInstance().getDittoActivity().getIsServiceRunning()) {
            Ditto.getInstance().getDittoActivity().stopService();
        }
        // When customization is present it supplies both the instruction text and its color.
        // Otherwise the text comes from a string resource that names the receiver application, and
        // the layout's color is kept.
        if (customization != null) {
            TextView connectText = (TextView) view.findViewById(R.id.instructionsText);
            connectText.setText(customization.getBrandingConnectText());
            connectText.setTextColor(Utilities.parseColor(getDitto().getDittoActivity(), customization.getBrandingConnectTextColor()));
        } else {
            TextView connectText = (TextView) view.findViewById(R.id.instructionsText);
            connectText.setText(getString(R.string.room_code_instructions, Ditto.getInstance().getDittoApplication().getName(DittoRole.Receiver)));
        }

        root = view;
        logo = (ImageDrawable) view.findViewById(R.id.dittoLogoRoomConnection);
        logo.setImageDrawable(getDittoApplication().getLogo());
        connect = (Button) view.findViewById(R.id.connectButton);
        // The button has its own listener, so the fragment's onClick plays no part. A press is a
        // non-QR connect with reconnectWarmStarted true.
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doConnect(false);
            }
        });
        if (customization != null) {
            connect.setBackgroundColor(Utilities.parseColor(getDitto().getDittoActivity(), customization.getBrandingConnectButtonBackgroundColor()));
            connect.setTextColor(Utilities.parseColor(getDitto().getDittoActivity(), customization.getBrandingConnectButtonTextColor()));
        }
        roomCode = (TextEntry) view.findViewById(R.id.roomCode);
        roomCode.setListener(this);
        roomCode.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        roomCode.setOnFocusChangeListener(this);
        roomCode.addOnLayoutChangeListener(this);
        // Address mode keeps the button usable from the start and asks for an address. API-server
        // mode hides the button until gotConfigForRoomCode reports a config for the typed code. If
        // both flags are set, address mode wins here.
        if (Constants.ADDRESS_USAGE) {
            connect.setVisibility(View.VISIBLE);
            connect.setEnabled(true);
            connect.setClickable(true);
            roomCode.setHint(getString(R.string.enter_ip));
        } else if (Constants.API_SERVER_USAGE) {
            connect.setVisibility(View.INVISIBLE);
            connect.setEnabled(false);
            connect.setClickable(false);
        }
        // Checkmark and spinner start hidden; in API-server mode gettingConfigForRoomCode and
        // gotConfigForRoomCode toggle them.
        checkmark = (ImageDrawable) view.findViewById(R.id.greenCheck);
        checkmark.setVisibility(View.INVISIBLE);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);

        qrSlot = (LinearLayout) view.findViewById(R.id.qr_button_slot);
        qr = (ImageDrawable) view.findViewById(R.id.qr_button);

        // The scanner is launched with BARCODE_READER_CODE, and the result comes back through
        // onBarcodeRead. Input is hidden first so the keyboard does not stay over the scanner.
        if (Ditto.getInstance().getDittoApplication().getQR()) {
            qr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Utilities.hideInput(getDittoActivity());
                        getDittoActivity().startActivityForResult(DittoActivity.getBarcodeReaderLaunch(getDittoActivity(), true, false), Constants.BARCODE_READER_CODE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Without QR scanning, the button and its slot are disabled and taken out of layout,
            // and the text entry is widened to the full view width below. onLayoutChange then
            // sizes the connect button to match.
            Utilities.disable(qr);
            qr.setVisibility(View.GONE);
            Utilities.disable(qrSlot);
            qrSlot.setVisibility(View.GONE);
            // Posted, so that the view has been laid out and has its width.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.findViewById(R.id.input).setMinimumWidth(view.getWidth());
                    view.findViewById(R.id.edit_text_full_component).setMinimumWidth(view.getWidth());
                }
            });
        }
        // Starts with no pending request and restores the last saved code. onChange is called
        // directly so that, in API-server mode, a restored code is looked up at once, as if it had
        // been typed.
        callbackExpectation = null;
        roomCode.setText(getDittoApplication().getPreferences().getRoomCode());
        onChange(roomCode);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the room code entry reacts. When it gains focus it is filled with the
        // test_room_code resource, provided that resource is not empty.
        if (v == roomCode) {
            if (hasFocus) {
                if (!getString(R.string.test_room_code).isEmpty()) {
                    roomCode.setText(getString(R.string.test_room_code));
                }
            }
        }
    }

    @Override
    public int getRoot() {
        return R.layout.fragment_room_connection;
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public DittoFragmentType getDittoFragmentType() {
        return DittoFragmentType.ROOM_CONNECTION;
    }

    @Override
    public Class<?> getDittoFragmentClass() {
        return RoomConnectionFragment.class;
    }

    @Override
    public void onShow() {
        // The query flag is set on Ditto's runner rather than on the calling thread.
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                getDittoWrapper().setQuery(true);
            }
        });
    }

    @Override
    protected void onBegin() {
        if (listener == null) return;
        listener.onRoomConnectionBegin(this);
    }

    @Override
    protected void onEnd() {
        if (listener == null) return;
        // Reports null instead of this fragment, which the listener's @Nullable parameter allows.
        listener.onRoomConnectionEnd(null);
    }

    @Override
    public void enable() {

    }

    @Override
    public void disable() {

    }

    @Override
    public void onChange(@NonNull TextEntry textEntryTextView) {
        // A disabled entry is ignored. doConnect disables the entry while connecting, so changes
        // made then start no lookup.
        if (!textEntryTextView.isEnabled()) return;
        boolean requested = false;
        // Address mode does nothing on a change; its lookup waits for the connect button.
        if (Constants.ADDRESS_USAGE) {

        } else if (Constants.API_SERVER_USAGE) {
            String roomCode = textEntryTextView.getText().toString();
            // Length bounds apply only to vanilla applications. Otherwise both become -1, and a
            // negative bound is skipped below, so text of any length, empty included, is looked
            // up.
            int lower = Constants.ROOM_CODE_LENGTH_MIN;
            int upper = Constants.ROOM_CODE_LENGTH_MAX;
            if (!Ditto.getInstance().getDittoApplication().getVanilla()) {
                lower = -1;
                upper = -1;
            }
            // Rejects inconsistent bounds: a maximum of zero, or a minimum above a positive
            // maximum. The -1 pair passes, since -1 is not greater than -1.
            if (upper == 0 || (lower > upper && upper > 0)) {
                Logger.e(TAG, "Mistake in length bounds!");
                return;
            }
            // Out-of-range codes hide the spinner, checkmark and button and send no request. The
            // test counts the untrimmed text, so surrounding spaces count. For example, with
            // bounds 4 and 8, length 3 fails the first test, length 9 fails the second, and length
            // 6 is sent.
            if ((roomCode.length() < lower && lower >= 0) || roomCode.length() > upper && upper >= 0) {
                progress.setVisibility(View.INVISIBLE);
                checkmark.setVisibility(View.INVISIBLE);
                connect.setEnabled(false);
                connect.setClickable(false);
                connect.setVisibility(View.INVISIBLE);
            } else {
                // The code is upper-cased and trimmed before lookup, so " ab12 " is sent as
                // "AB12". Setting ROOM_CODE tells gotConfigForRoomCode that this fragment asked.
                requested = getDittoWrapper().getConfigWithRoomCode(roomCode.toUpperCase().trim());
                callbackExpectation = ConnectionType.ROOM_CODE;
            }
            // requested stays false in the out-of-range branch, so a too-short or too-long code
            // also logs this.
            if (!requested) {
                Logger.e(TAG, "Config retrieval failure on code change!");
            }
        }
    }

    @Override
    public void gotConfigForRoomCode() {
        // In API-server mode a found config shows the checkmark, enables connect and swaps in the
        // decoded logo from the config.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Constants.API_SERVER_USAGE) {
                    checkmark.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    connect.setEnabled(true);
                    connect.setClickable(true);
                    connect.setVisibility(View.VISIBLE);
                    logo.setImageBitmap(getDittoWrapper().getDecodedLogo());
                }
                if (callbackExpectation != null) {
                    // A QR scan connects at once with qrConnect true, which skips doConnect's
                    // address lookup. In address mode the entry first shows the endpoint address
                    // from the config.
                    switch (callbackExpectation) {
                        case QR:
                            if (Constants.ADDRESS_USAGE) {
                                roomCode.setText(getDittoWrapper().getEndpointAddress());
                            }
                            doConnect(true);
                            break;
                        // ROOM_CODE and DIRECT both land here, and the entry shows the address or
                        // room code from the config. Outside API-server mode the connect then runs
                        // with reconnectWarmStarted false, so doConnect does not request the
                        // config again. In API-server mode the user still has to press connect.
                        default:
                            if (Constants.ADDRESS_USAGE) {
                                roomCode.setText(getDittoWrapper().getEndpointAddress());
                            } else if (Constants.API_SERVER_USAGE) {
                                roomCode.setText(getDittoWrapper().getRoomCode());
                            }
                            if (!Constants.API_SERVER_USAGE) {
                                doConnect(false, false);
                            }
                            break;
                    }
                    // The text now in the entry is saved as the room code preference, which
                    // onViewCreated restores next time. gettingConfigForRoomCode and
                    // roomCodeConfigError clear it.
                    getDittoApplication().getPreferences().setRoomCode(roomCode.getText().toString());
                    Utilities.hideInput(getDittoActivity());
                    callbackExpectation = null;
                } else {
                    if (Constants.ADDRESS_USAGE) {
                        roomCode.setText(getDittoWrapper().getEndpointAddress());
                    } else if (Constants.API_SERVER_USAGE) {
                        roomCode.setText(getDittoWrapper().getRoomCode());
                    }
                    if (!Constants.API_SERVER_USAGE) {
                        doConnect(false, false);
                    }
                    getDittoApplication().getPreferences().setRoomCode(roomCode.getText().toString());
                    Utilities.hideInput(getDittoActivity());
                }
            }
        });
    }

    @Override
    public void gettingConfigForRoomCode() {
        // The saved code is cleared as soon as a lookup starts, and gotConfigForRoomCode writes it
        // back when the config arrives.
        getDittoApplication().getPreferences().setRoomCode("");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While waiting, API-server mode shows the spinner in place of the checkmark,
                // hides connect and restores the application's own logo.
                if (Constants.API_SERVER_USAGE) {
                    checkmark.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.VISIBLE);
                    connect.setEnabled(false);
                    connect.setClickable(false);
                    connect.setVisibility(View.INVISIBLE);
                    logo.setImageDrawable(getDittoApplication().getLogo());
                }
            }
        });
    }

    @Override
    public void roomCodeConfigError(RoomError roomError) {
        // g stays true unless a specific alert was shown, in which case the generic message is
        // skipped. Only UNSUPPORTED_RECEIVER gets an alert; UNKNOWN, RETRIEVAL_FAILURE, NONE and
        // null all end with the "Room Code Error!" message.
        boolean g = true;
        // A switch on a null enum throws, so null and NONE skip both the switch and the log line.
        // They still clear the saved code and show the message.
        if (roomError != null && !roomError.equals(RoomError.NONE)) {
            switch (roomError) {
                case UNSUPPORTED_RECEIVER:
                    runOnUiThread(new AlertShower(getFragmentManager(), roomError.name(), getDittoApplication().getInvalidReceiver(), getString(R.string.invalid_receiver_body,
                            getDittoApplication().getName(DittoRole.Sender))
                            , ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
                    g = false;
                    break;
                case UNKNOWN:
                    break;
                case NONE:
                    break;
                case RETRIEVAL_FAILURE:
                    break;
            }
            Logger.d(TAG, roomError.name());
        }
        // The saved code is cleared for every error value.
        getDittoApplication().getPreferences().setRoomCode("");
        if (g) {
            getDittoApplication().showMessage("Room Code Error!");
        }
        // Spinner and checkmark are hidden and the default logo is restored. The connect button
        // keeps the state gettingConfigForRoomCode left it in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Constants.API_SERVER_USAGE) {
                    checkmark.setVisibility(View.INVISIBLE);
                    progress.setVisibility(View.INVISIBLE);
                    logo.setImageDrawable(getDittoApplication().getLogo());
                }
            }
        });
    }

    @Override
    public void badIPAddress(DirectConnectError directConnectError) {
        // The term comes from the wrapper's branding and appears in both the alert text and the
        // fallback message. Only BAD_IP_ADDRESS raises the alert; other errors, NONE and null show
        // "<term> Error!".
        String term = getDittoWrapper().getCustomBrandingConnectCodeTerm();
        boolean g = true;
        if (directConnectError != null && !directConnectError.equals(DirectConnectError.NONE)) {
            switch (directConnectError) {
                case BAD_IP_ADDRESS:
                    runOnUiThread(new AlertShower(getFragmentManager(), directConnectError.name(), getString(R.string.error), getString(R.string.custom_connect_term_error, term)
                            , ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
                    g = false;
                    break;
                default:
                    break;
            }
            Logger.d(TAG, directConnectError.name());
        }
        if (g) {
            getDittoApplication().showMessage(term + " Error!");
        }
    }

    @Override
    public void badQuickConnectCode(DirectConnectError directConnectError) {
        // Same pattern as badIPAddress, but with a fixed term. Only BAD_QUICK_CONNECT_CODE gets
        // the alert.
        String term = "Quick Connect Code";
        boolean g = true;
        if (directConnectError != null && !directConnectError.equals(DirectConnectError.NONE)) {
            switch (directConnectError) {
                case BAD_QUICK_CONNECT_CODE:
                    runOnUiThread(new AlertShower(getFragmentManager(), directConnectError.name(), getString(R.string.error), getString(R.string.custom_connect_term_error, term)
                            , ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
                    g = false;
                    break;
                default:
                    break;
            }
            Logger.d(TAG, directConnectError.name());
        }
        if (g) {
            getDittoApplication().showMessage(term + " Error!");
        }
    }

    @Override
    public void badQRCode(DirectConnectError directConnectError) {
        // Same pattern again: BAD_QR_CODE gets the qr_error alert, and anything else, null
        // included, gets the "QRCode Error!" message.
        boolean g = true;
        if (directConnectError != null && !directConnectError.equals(DirectConnectError.NONE)) {
            switch (directConnectError) {
                case BAD_QR_CODE:
                    runOnUiThread(new AlertShower(getFragmentManager(), directConnectError.name(), getString(R.string.error), getString(R.string.qr_error)
                            , ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
                    g = false;
                    break;
                default:
                    break;
            }
            Logger.d(TAG, directConnectError.name());
        }
        if (g) {
            getDittoApplication().showMessage("QRCode Error!");
        }
    }

    @Override
    public void failsSSPNegotiation(DirectConnectError directConnectError) {
        if (directConnectError != null && !directConnectError.equals(DirectConnectError.NONE)) {
            Logger.d(TAG, directConnectError.name());
        }
        // The message is shown for every value, NONE and null included; only the log line depends
        // on the error.
        getDittoApplication().showMessage("Negotiation Failure");
    }

    @Override
    public void cacheLimitError(DirectConnectError directConnectError) {
        boolean g = true;
        if (directConnectError != null && !directConnectError.equals(DirectConnectError.NONE)) {
            switch (directConnectError) {
                case CACHE_LIMIT_ERROR:
                    // The service is stopped on Ditto's runner before the frame cache alert is
                    // posted to the UI thread.
                    getDitto().run(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, "CACHE LIMIT ERROR");

                            getDittoActivity().stopService();
                            runOnUiThread(new AlertShower(getFragmentManager(), directConnectError.name(), getString(R.string.error), getString(R.string.frame_cache_error)
                                    , ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));

                        }
                    });
                    g = false;
                    break;
                default:
                    break;
            }
            Logger.d(TAG, directConnectError.name());
        }
        if (g) {
            // Any other error, NONE or null shows the same "Negotiation Failure" message as
            // failsSSPNegotiation.
            getDittoApplication().showMessage("Negotiation Failure");
        }
    }

    @Override
    public void updateRequirement(String updateNeeded) {
        // The caller's text is shown unchanged as the alert body.
        runOnUiThread(new AlertShower(getFragmentManager(), "UPDATE", getString(R.string.error), updateNeeded,
                ContextCompat.getColor(getDittoActivity(), R.color.color_error), null, getString(R.string.okay), "", false));
    }

    @Override
    public void didConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success the activity moves on to the share screen.
                getDittoActivity().showShareScreenFragment(true);
            }
        });
    }

    @Override
    public void didNotConnect() {
        Logger.e(TAG, "Did Not Connect");
        // Goes through Ditto's runner and then the UI thread to undo doConnect's lock. The button
        // is shown and enabled with its connect label, and the entry is enabled and back in black
        // text; the keyboard stays hidden.
        getDitto().run(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connect.setVisibility(View.VISIBLE);
                        connect.setEnabled(true);
                        connect.setClickable(true);
                        roomCode.setEnabled(true);
                        roomCode.setClickable(true);
                        roomCode.setTextColor(ContextCompat.getColor(getDittoActivity(), R.color.color_ditto_text_black));
                        connect.setText(getString(R.string.connect));
                    }
                });
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // An empty entry returns false and leaves the back press to the caller. Otherwise the
        // press is consumed and the form is reset.
        if (roomCode.getText().toString().isEmpty()) {
            return false;
        } else {
            // In API-server mode the form returns to its startup look, with connect hidden until a
            // new code is looked up. In address mode connect stays usable. In both modes the entry
            // is emptied and unlocked before forgetEverything runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.i(TAG, "Forget Everything");
                    if (Constants.API_SERVER_USAGE) {
                        logo.setImageDrawable(getDittoApplication().getLogo());
                        connect.setVisibility(View.INVISIBLE);
                        connect.setEnabled(false);
                        connect.setClickable(false);
                        checkmark.setVisibility(View.INVISIBLE);
                        progress.setVisibility(View.INVISIBLE);
                    } else {
                        connect.setEnabled(true);
                        connect.setClickable(true);
                    }
                    roomCode.setText("");
                    roomCode.setEnabled(true);
                    roomCode.setClickable(true);
                    roomCode.setTextColor(ContextCompat.getColor(getDittoActivity(), R.color.color_ditto_text_black));
                    connect.setText(getString(R.string.connect));
                    getDittoApplication().forgetEverything();
                }
            });
            return true;
        }
    }

    public boolean onBarcodeRead(final QRCode barcode) {
        // QR is marked pending first, so gotConfigForRoomCode connects straight away when the
        // scanned config arrives.
        callbackExpectation = ConnectionType.QR;
        if (Constants.INTERNAL_USAGE) {
            Logger.d(TAG, "Barcode: " + Utilities.getIdentifier(barcode));
        }
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                // Passes through Ditto's runner and back to the UI thread before the lookup. A
                // null barcode, a null raw value or a blank value ends silently, with no request
                // and no message.
                Utilities.preventThreadLock();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (barcode == null) return;
                        if (barcode.getRawValue() == null) return;
                        if (barcode.getRawValue().trim().isEmpty()) return;
                        // The raw value is trimmed but not upper-cased, unlike room codes and
                        // addresses.
                        getDittoWrapper().getConfigWithQR(barcode.getRawValue().trim());
                    }
                });

            }
        });
        return true;
    }

    /**
     * The connect button's path: reconnectWarmStarted true makes address mode request the config
     * first.
     */
    private void doConnect(boolean qrConnect) {
        doConnect(qrConnect, true);
    }

    /**
     * Locks the form (keyboard hidden, "connecting" label, entry grayed and disabled, button
     * disabled), then connects on Ditto's runner. API-server mode calls reconnect and other modes
     * call connect. A false result is only logged, and the form stays locked.
     */
    private void doConnect(boolean qrConnect, boolean reconnectWarmStarted) {
        boolean proceed = true;
        // Only a non-QR address-mode call with reconnectWarmStarted true looks the address up
        // first. It prefers the endpoint address the wrapper already holds and falls back to the
        // typed text when that address is null or blank.
        if (Constants.ADDRESS_USAGE) {
            if (!qrConnect) {
                if (reconnectWarmStarted) {
                    String data = getDittoWrapper().getEndpointAddress();
                    callbackExpectation = ConnectionType.DIRECT;
                    if (data == null || data.trim().isEmpty()) {
                        proceed = false;
                    }
                    // Either branch leaves proceed false, so this call only requests the config
                    // and locks the form. gotConfigForRoomCode then sees DIRECT and calls
                    // doConnect(false, false), which skips this block and does connect.
                    if (proceed) {
                        proceed = false;
                    } else {
                        data = roomCode.getText().toString();
                    }
                    // The address is upper-cased and trimmed. If the wrapper refuses it, the
                    // method returns before locking, so the form stays editable.
                    if (!getDittoWrapper().getConfigWithEndpointAddress(data.toUpperCase().trim())) {
                        Logger.i(TAG, "Invalid Connect Information");
                        return;
                    }
                }
            }
        }
        Utilities.hideInput(getDittoActivity());
        connect.setText(getString(R.string.connecting));
        roomCode.setTextColor(ContextCompat.getColor(getDittoActivity(), R.color.color_disabled_text_gray));
        roomCode.setEnabled(false);
        roomCode.setClickable(false);
        connect.setEnabled(false);
        connect.setClickable(false);
        // In API-server mode the button is also hidden; didNotConnect shows it again.
        if (Constants.API_SERVER_USAGE) {
            connect.setVisibility(View.INVISIBLE);
        }
        if (!proceed) return;
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                if (Constants.API_SERVER_USAGE) {
                    if (!getDittoWrapper().reconnect()) {
                        Logger.e(TAG, "Connection error!");
                    }
                } else {
                    if (!getDittoWrapper().connect()) {
                        Logger.e(TAG, "Connection error!");
                    }
                }
            }
        });
    }


    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Runs only for the room code entry, and only when QR scanning is off, which is the case
        // where onViewCreated widened the entry to full width.
        if (v != roomCode) return;
        if (Ditto.getInstance().getDittoApplication().getQR()) return;
        // The connect button gets exactly the width of the full text component, set through the
        // layout params and all four width setters.
        Rect container = Utilities.getBounds(root.findViewById(R.id.edit_text_full_component));
        ViewGroup.LayoutParams params = connect.getLayoutParams();
        params.width = container.width();
        connect.setLayoutParams(params);
        connect.setMinimumWidth(params.width);
        connect.setMinWidth(params.width);
        connect.setMaxWidth(params.width);
        connect.setWidth(params.width);
        // Posted, so it runs after the current layout pass. Removing and re-adding the button
        // makes the parent lay it out again with the new width, and re-adding also puts it last
        // among the parent's children.
        connect.post(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup parent = (ViewGroup) connect.getParent();
                        parent.removeView(connect);
                        parent.addView(connect);
                    }
                });
            }
        });
    }
}
