/*
 * An abstract base for the library's support-library fragments, which acts as both an
 * activity-event listener and a fragment listener. Its callbacks do nothing by default. begin()
 * registers the fragment with the Ditto singleton and then calls onBegin(); end() unregisters it
 * and then calls onEnd(). The application, activity, service, capture and wrapper accessors go
 * through the listener field and return null while it is unset. If nothing set the listener first,
 * onCreateView and onViewCreated fill it from the singleton's activity. Subclasses supply the
 * layout, title, fragment type, the enable, disable and onShow rendering hooks, and the begin and
 * end hooks.
 */
package com.ixverix.dittosenderlib;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DittoFragment extends Fragment implements DittoActivityListener, DittoFragmentListener {

    private static final String TAG = "DT-Frag";

    /**
     * Can be set through setListener before the view exists; otherwise it is filled lazily during
     * view creation.
     */
    protected DittoFragmentListener listener = null;

    /**
     * Returns false without running the runnable when no activity is reachable through the
     * listener. True only means the runnable was handed to the activity's runOnUiThread.
     */
    public boolean runOnUiThread(Runnable runnable) {
        DittoActivity dittoActivity = getDittoActivity();
        if(dittoActivity != null) {
            dittoActivity.runOnUiThread(runnable);
            return true;
        } else {
            return false;
        }
    }

    /* Listeners */

    public void setListener(DittoFragmentListener listener) {
        this.listener = listener;
    };

    /* Transition */

    @Override
    public void begin() {
        Logger.i(TAG, "!!! FRAGMENT BEGIN !!!");
        Ditto ditto = getDitto();
        // If the singleton is null, registration is skipped but onBegin still runs.
        if(ditto != null) {
            ditto.register(this);
        }
        onBegin();
    }

    protected abstract void onBegin();

    @Override
    public void end() {
        Logger.i(TAG, "!!! FRAGMENT END !!!");
        Ditto ditto = getDitto();
        // As in begin, onEnd runs even when there is no singleton to unregister from.
        if(ditto != null) {
            ditto.unregister(this);
        }
        onEnd();
    }

    protected abstract void onEnd();

    /* Ditto */

    public Class<?> getDittoHandlerClass() {
        // The handler class reported to Ditto is the class the subclass returns from
        // getDittoFragmentClass.
        return getDittoFragmentClass();
    }

    public abstract Class<?> getDittoFragmentClass();

    public DittoActivity getDittoActivity() {
    	if(listener == null) return null;
        return listener.getDittoActivity();
    }

    public DittoApplication getDittoApplication() {
    	if(listener == null) return null;
        return listener.getDittoApplication();
    }

    public DittoService getDittoService() {
    	if(listener == null) return null;
        return listener.getDittoService();
    }

    public DittoCapture getDittoCapture() {
        if(listener == null) return null;
        return listener.getDittoCapture();
    }

    public DittoWrapper getDittoWrapper() {
    	if(listener == null) return null;
        return listener.getDittoWrapper();
    }

    public Ditto getDitto() {
    	// Unlike the other accessors, this one ignores the listener and reads the singleton
    	// directly.
    	return Ditto.getInstance();
    }

    public DittoHandlerType getType() {
    	return DittoHandlerType.DittoFragment;
    }

    /* Android */

    @LayoutRes
    public abstract int getRoot();

    public abstract String getTitle();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View root = inflater.inflate(getRoot(), container, false);
        // This fallback is kept only while no listener was set, so a listener passed to
        // setListener takes precedence.
        if(listener == null) {
            listener = Ditto.getInstance().getDittoActivity();
        }
        return root;
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same fallback is repeated here, so a subclass that overrides onCreateView without
        // calling super still gets a listener.
        if(listener == null) {
            listener = Ditto.getInstance().getDittoActivity();
        }
    }

    public abstract DittoFragmentType getDittoFragmentType();

    /* Rendering */

    public abstract void enable();

    public abstract void disable();

    public abstract void onShow();

    /* DittoActivityListener */

    @Override
    public void turnOffScreen() {
        // A screen-off event is treated as a back press. The other activity and fragment callbacks
        // below are no-ops unless a subclass overrides them.
        onBackPressed();
    }

    @Override
    public void turnOnScreen() {}

    @Override
    public void gettingConfigForRoomCode() {}

    @Override
    public void gotConfigForRoomCode() {}

    @Override
    public void roomCodeConfigError(RoomError error) {}

    @Override
    public void badQRCode(DirectConnectError error) {}

    @Override
    public void badQuickConnectCode(DirectConnectError error) {}

    @Override
    public void failsSSPNegotiation(DirectConnectError error) {}

    @Override
    public void cacheLimitError(DirectConnectError error) {}

    @Override
    public void didStop() {}

    @Override
    public void needHelp() {}

    @Override
    public void didConnect() {}

    @Override
    public void didNotConnect() {}

    @Override
    public void lastActivity(long inSeconds) {}

    @Override
    public void badIPAddress(DirectConnectError error) {}

    @Override
    public void updateRequirement(String requirement) {}

    /* Fragments */

    @Override
    public void onRoomConnectionBegin(@Nullable RoomConnectionFragment fragment) {}

    @Override
    public void onRoomConnectionEnd(@Nullable RoomConnectionFragment fragment) {}

    @Override
    public void onShareScreenBegin(@Nullable ShareScreenFragment fragment) {}

    @Override
    public void onShareScreenEnd(@Nullable ShareScreenFragment fragment) {}

    @Override
    public void onStartStreamingClicked(@Nullable ShareScreenFragment fragment) {}

    @Override
    public void onNeedHelpClicked(@Nullable ShareScreenFragment fragment) {}

}
