/*
 * Runs the share-screen page: it shows the logo, organization, room label and status texts, and
 * swaps between a start button and a sharing button. Button and help clicks are passed to the
 * inherited listener, which receives this fragment through the that field.
 * updateUI(ConnectionState, boolean) is the single place where the buttons and texts change state.
 * It keeps the previous state so it can tell when a disconnect was not expected, and it then
 * returns to the room connection fragment. Background work goes through getDitto().run, and view
 * changes come back with runOnUiThread. The fragment also acts as a Lock by passing every call to
 * its own DittoLock, and it styles the alerts it listens to.
 */
package com.ixverix.dittosenderlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixverix.dittosenderlib.ui.AlertListener;
import com.ixverix.dittosenderlib.ui.AlertShower;
import com.ixverix.dittosenderlib.ui.ImageDrawable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;

public class ShareScreenFragment extends DittoFragment implements View.OnClickListener, java.util.concurrent.locks.Lock, AlertListener {

    private static final String TAG = "DT-ShareFrag";
    /**
     * Holds this instance so the anonymous listeners and runnables can hand the fragment itself to
     * the listener and to AlertShower.
     */
    private ShareScreenFragment that;
    private LinearLayout needHelpLayout;
    private ImageButton streamButton;
    private ImageButton streamButtonSharing;
    private ImageDrawable needHelpImage;
    private TextView shareScreenStatusText;
    private TextView shareScreenInstructionsText;
    private ImageDrawable logo;
    private TextView organizationNameText;
    private LinearLayout roomNameLayout;
    private TextView roomNameText;
    private TextView needHelpText;
    /**
     * The state from the last non-null updateUI call. It is null until the first update, and
     * updateUI compares it with the new state to find transitions into DISCONNECTED.
     */
    private ConnectionState connectionState;
    /**
     * The streaming flag from the last update. onBackPressed reads it, and the QA alert uses it to
     * detect the change from false to true.
     */
    private boolean isStreaming;
    private DittoLock lock;
    private AtomicLong activity;
    /**
     * A read-once flag that getIsFirst uses up. It starts true.
     */
    private AtomicBoolean first;

    public static ShareScreenFragment getNew() {
        return new ShareScreenFragment();
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    public ShareScreenFragment() {
        this.that = this;

        this.connectionState = null;
        this.isStreaming = false;

        this.lock = new DittoLock();

        this.activity = null;
        this.first = new AtomicBoolean(true);
    }

    /**
     * Restyles the positive, negative and single buttons of the alert with an empty background and
     * blue text, and hides both header icons. This applies to every alert that names this fragment
     * as its listener, such as the room name alert.
     */
    @Override
    public void onShow(@NonNull com.ixverix.dittosenderlib.ui.Alert alert) {
        ((Button)alert.getBody().findViewById(R.id.positive)).setBackground(ContextCompat.getDrawable(getDittoApplication(), R.drawable.empty));
        ((Button)alert.getBody().findViewById(R.id.positive)).setTextColor(ContextCompat.getColor(getDittoApplication(), R.color.color_ditto_blue));
        ((Button)alert.getBody().findViewById(R.id.negative)).setBackground(ContextCompat.getDrawable(getDittoApplication(), R.drawable.empty));
        ((Button)alert.getBody().findViewById(R.id.negative)).setTextColor(ContextCompat.getColor(getDittoApplication(), R.color.color_ditto_blue));
        ((Button)alert.getBody().findViewById(R.id.singular)).setBackground(ContextCompat.getDrawable(getDittoApplication(), R.drawable.empty));
        ((Button)alert.getBody().findViewById(R.id.singular)).setTextColor(ContextCompat.getColor(getDittoApplication(), R.color.color_ditto_blue));

        alert.getHeader().findViewById(R.id.alert_header_icon).setVisibility(View.GONE);
        alert.getHeader().findViewById(R.id.alert_header_icon_fake).setVisibility(View.GONE);
    }

    @Override
    public boolean onBack(@NonNull com.ixverix.dittosenderlib.ui.Alert alert) {
        return false;
    }

    @Override
    public boolean onDeny(@NonNull com.ixverix.dittosenderlib.ui.Alert alert) {
        return true;
    }

    @Override
    public boolean onConfirm(@NonNull com.ixverix.dittosenderlib.ui.Alert alert) {
        return true;
    }

    @Override
    public void disable() {

    }

    @Override
    public void enable() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A decoded logo from the wrapper takes priority. Without one, the application's default
        // logo drawable is shown.
        Bitmap decodedLogo = getDittoWrapper().getDecodedLogo();

        this.logo = (ImageDrawable) view.findViewById(R.id.dittoLogoShareScreen);

        if (decodedLogo != null) {
            this.logo.setImageBitmap(decodedLogo);
        } else {
            this.logo.setImageDrawable(getDittoApplication().getLogo());
        }

        this.organizationNameText = (TextView) view.findViewById(R.id.organizationTextView);
        this.roomNameLayout = (LinearLayout) view.findViewById(R.id.roomNameLayout);
        this.roomNameText = (TextView) view.findViewById(R.id.roomNameTextView);
        this.needHelpText = (TextView) view.findViewById(R.id.needHelpTextView);

        this.organizationNameText.setText(getDittoWrapper().getOrganizationName());

        // Tapping the room row posts to the Ditto runner and then back to the UI thread to show a
        // "ROOM_NAME" alert listing the connection labels. Concatenating with "" turns the labels
        // into a String before trim(), and a null value becomes the text "null".
        this.roomNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDitto().run(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new AlertShower(getFragmentManager(), "ROOM_NAME", "", (getDittoWrapper().getConnectionLabels() + "").trim(), getString(R.string.close), "", false, that));
                    }
                });
            }
        });

        this.roomNameText.setText(getDittoWrapper().getConnectionLabel());

        this.shareScreenStatusText = (TextView) view.findViewById(R.id.shareScreenTextView);
        this.shareScreenInstructionsText = (TextView) view.findViewById(R.id.screenShareInstructionsTextView);

        this.needHelpImage = (ImageDrawable) view.findViewById(R.id.needHelpImageDrawable);

        this.needHelpLayout = (LinearLayout) view.findViewById(R.id.needHelpLinearLayout);

        this.streamButton = (ImageButton) view.findViewById(R.id.screenShareButton);

        this.streamButtonSharing = (ImageButton) view.findViewById(R.id.screenShareButtonSharing);

        this.streamButton.setVisibility(View.VISIBLE);
        this.streamButton.setEnabled(true);
        this.streamButton.setClickable(true);

        // The start button hides itself only when checkConnection returns true, so after a failed
        // check it stays available for another tap. The listener is notified either way as long as
        // it is set.
        this.streamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (getDittoWrapper().checkConnection()) {
                    streamButton.setVisibility(View.INVISIBLE);
                    streamButton.setEnabled(false);
                    streamButton.setClickable(false);
                }
                listener.onStartStreamingClicked(that);
            }
        });

        // This button hides itself before the listener check, so it disappears even when no
        // listener is set. It fires the same onStartStreamingClicked callback as the start button.
        this.streamButtonSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streamButtonSharing.setVisibility(View.INVISIBLE);
                streamButtonSharing.setEnabled(false);
                streamButtonSharing.setClickable(false);
                if (listener == null) {
                    return;
                }
                listener.onStartStreamingClicked(that);
            }
        });

        this.needHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                listener.onNeedHelpClicked(that);
            }
        });

        // Sets the initial state to CONNECTED and not streaming. From then on, connectionState is
        // non-null.
        this.updateUI();
    }

    @Override
    public void onShow() {
        // When the page is shown, the query flag is cleared and the wrapper disconnects on the
        // Ditto runner, not on the UI thread.
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                getDittoWrapper().setQuery(false);
                getDittoWrapper().doDisconnect(true);
            }
        });
    }

    @Override
    protected void onBegin() {
        if (listener == null) {
            return;
        }
        listener.onShareScreenBegin(this);
    }

    @Override
    protected void onEnd() {
        // Clearing the application's stored data runs on the Ditto runner. The end callback is
        // then sent straight away with null instead of this fragment.
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "Forget Everything");
                getDittoApplication().forgetEverything();
            }
        });
        if (listener == null) {
            return;
        }
        listener.onShareScreenEnd(null);
    }

    @Override
    public int getRoot() {
        return R.layout.fragment_share_screen;
    }

    @Override
    public DittoFragmentType getDittoFragmentType() {
        return DittoFragmentType.SHARE_SCREEN;
    }

    @Override
    public Class<?> getDittoFragmentClass() {
        return ShareScreenFragment.class;
    }

    @Override
    public void onNeedHelpClicked(@Nullable ShareScreenFragment fragment) {
        // A customization either opens its help URL with ACTION_VIEW or shows a message with the
        // product name and URL. Without one, the wrapper's showHelp is tried, and if it returns
        // false a default message with the application name and address is shown.
        DittoCustomization customization = getDittoWrapper().getCustomization();
        if (customization != null) {
            if (customization.getInfoButtonOpensHelpURL()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(customization.getHelpURL())));
            } else {
                getDittoApplication().showMessage(getString(R.string.help_custom, customization.getProductDisplayName(), customization.getHelpURL()));
            }
        } else {
            if (!getDittoWrapper().showHelp()) {
                getDittoApplication().showMessage(getString(R.string.help_default, getDittoApplication().getName(), getDittoApplication().getAddress()));
            }
        }
    }

    @Override
    public void needHelp() {
        this.onNeedHelpClicked(this);
    }

    public void updateUI(ConnectionState connectionState, boolean isStreaming) {

        // The transition is logged before the null check. A null state is therefore logged and
        // then ignored, and both stored fields stay unchanged.
        Logger.d(TAG, "State change: [\"" + Utilities.getIdentifier(this.connectionState) + "\" -> \"" + Utilities.getIdentifier(connectionState) + "\"]");

        if (connectionState == null) {
            return;
        }

        // This switch sets only whether the start button is enabled. The branches below can
        // override it, for example the DISCONNECTED case with a hidden start button disables it
        // again.
        switch (connectionState) {
            case CONNECTED:
                this.streamButton.setEnabled(true);
                this.streamButton.setClickable(true);
                break;
            case CONNECTING:
            case WAITING_ON_AUTH:
                this.streamButton.setEnabled(false);
                this.streamButton.setClickable(false);
                break;
            case DISCONNECTED:
                this.streamButton.setEnabled(true);
                this.streamButton.setClickable(true);
                break;
            default:
                break;
        }
        if (isStreaming) {

            // In QA builds the versions alert appears only when streaming changes from false to
            // true, so repeated streaming updates do not open it again. This relies on
            // this.isStreaming still holding the old value.
            if(Constants.QA_USAGE) {
                if (isStreaming && isStreaming != this.isStreaming) {
                    getDitto().run(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new AlertShower(getFragmentManager(), "VERSIONS", getString(R.string.version_agreements), getDittoWrapper().getAgreedVersions(getDittoActivity()), getString(R.string.okay), "", false));
                        }
                    });
                }
            }

            // While streaming, the start button is hidden and disabled, and the sharing button is
            // shown and active.
            this.streamButton.setVisibility(View.INVISIBLE);
            this.streamButton.setEnabled(false);
            this.streamButton.setClickable(false);

            this.streamButtonSharing.setVisibility(View.VISIBLE);
            this.streamButtonSharing.setEnabled(true);
            this.streamButtonSharing.setClickable(true);

            this.shareScreenStatusText.setText(getString(R.string.sharing_screen));
            this.shareScreenInstructionsText.setText(getString(R.string.screen_share_stop_instructions));

        } else {
            // If the start button was hidden by a tap that passed checkConnection, and the state
            // then arrives as DISCONNECTED and not streaming, the start request is sent to the
            // listener again through the runner and UI thread. For example, a tap followed by
            // updateUI(DISCONNECTED, false) calls onStartStreamingClicked once more.
            if(this.streamButton.getVisibility() == View.INVISIBLE && connectionState.equals(ConnectionState.DISCONNECTED)){
                this.streamButton.setEnabled(false);
                this.streamButton.setClickable(false);
                getDitto().run(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(listener == null) {
                                    return;
                                }
                                else {
                                    listener.onStartStreamingClicked(that);
                                }
                            }
                        });
                    }
                });
            } else {
                // In every other non-streaming case the sharing button is hidden and the start
                // button is restored to visible and active.
                this.streamButtonSharing.setVisibility(View.INVISIBLE);
                this.streamButtonSharing.setEnabled(false);
                this.streamButtonSharing.setClickable(false);

                this.streamButton.setVisibility(View.VISIBLE);
                this.streamButton.setEnabled(true);
                this.streamButton.setClickable(true);
            }
            this.shareScreenStatusText.setText(getString(R.string.share_screen));
            this.shareScreenInstructionsText.setText(getString(R.string.screen_share_instructions));
        }

        // This is stored only after the QA check, which needs the old value.
        this.isStreaming = isStreaming;

        // A disconnect that the wrapper did not expect sends the user back to room connection, but
        // only on a real transition. CONNECTED to DISCONNECTED navigates. DISCONNECTED to
        // DISCONNECTED does nothing, and so does a first update while the previous state is null.
        if (connectionState.equals(ConnectionState.DISCONNECTED) && !getDittoWrapper().getDisconnectionExpectation()) {
            if (this.connectionState != null) {
                if (!this.connectionState.equals(ConnectionState.DISCONNECTED)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getDittoActivity().showRoomConnectionFragment(true);
                        }
                    });
                }
            }
        }

        // This is stored last so that the transition check above still sees the previous state.
        this.connectionState = connectionState;

    }

    private void updateUI() {
        this.updateUI(ConnectionState.CONNECTED, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the fragment also disconnects the wrapper, as onShow does.
        getDittoWrapper().doDisconnect(true);
    }

    @Override
    public boolean onBackPressed() {
        // Back is caught only while streaming and while the activity has focus. It then asks for
        // confirmation, and YES stops the service and returns to room connection. Returning true
        // consumes the back press, and returning false lets the caller handle it.
        if (this.isStreaming && getDittoApplication().getIsActivityFocused()) {
            AlertDialog alertDialog = new AlertDialog.Builder(getDittoActivity()).create();
            alertDialog.setTitle("Disconnect");
            alertDialog.setMessage(getString(R.string.disconnection, getDittoApplication().getName(DittoRole.Receiver)));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getDittoActivity().stopService();
                            getDittoActivity().showRoomConnectionFragment();
                        }
                    });
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            return true;
        } else {
            return false;
        }
    }

	@Override
    public void onClick(View v) {

	}

    @Override
    public void turnOffScreen() {
        // Passes the request to the wrapper with the configured screen timer duration.
        getDittoWrapper().turnOffScreen(Constants.SCREEN_TIMER_DURATION);
    }

    @Override
    public void turnOnScreen() {
        // Reads the wrapper's current state and the activity's service-running flag, then redraws
        // through updateUI on the UI thread.
        getDitto().run(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI(getDittoWrapper().getState(), getDittoActivity().getIsServiceRunning());
                    }
                });
            }
        });
    }

    @Override
    public void lastActivity(long last) {

    }

    @Override
    public void cacheLimitError(DirectConnectError error) {
		// Only FRAME_BUFFER_ERROR is acted on: it shows the cache limit message, stops the service
		// and returns to room connection. A null error or any other value is ignored.
		if (error == null) {
			return;
		}
		switch (error) {
			case FRAME_BUFFER_ERROR:
			    getDitto().run(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getDittoApplication().showMessage(getString(R.string.frame_cache_limit));
                                getDittoActivity().stopService();
                                getDittoActivity().showRoomConnectionFragment();
                            }
                        });
                    }
                });
				break;
			default:
				break;
		}

    }

    @Override
    public void lock() {
        // Every Lock method passes its call to the fragment's own DittoLock, so callers lock and
        // unlock this fragment as they would any Lock.
        this.lock.lock();
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        this.lock.lockInterruptibly();
    }

    @Override
    public boolean tryLock() {
        return this.lock.tryLock();
    }

    @Override
    public boolean tryLock(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        return this.lock.tryLock(timeout, unit);
    }

    @Override
    public void unlock() {
        this.lock.unlock();
    }

    @NonNull
    @Override
    public Condition newCondition() {
        return this.lock.newCondition();
    }

    /**
     * Returns true on the first call and false on every later call, because the flag is cleared
     * after it is read.
     */
    public boolean getIsFirst() {

        boolean res = this.first.get();

        this.first.set(false);

        return res;

    }

    private boolean timeout() {
        return false;
    }

}
