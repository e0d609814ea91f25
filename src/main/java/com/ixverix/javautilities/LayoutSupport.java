/*
 * Computes new frames for a list of devices inside a screen by passing their geometry to a native
 * layout routine, then commits the results as a two-phase staged update. The constructor claims
 * each device with its list index as its context tag and the screen with the next index, so the
 * native side can say which output frame belongs to which device. doLayout flattens device fields
 * into parallel arrays through LayoutDeviceArray and LayoutRectArray, calls the native method, and
 * stages each returned frame on its device, shifted to be relative to the screen origin.
 * confirmLayout then turns staged frames into committed ones only if every device received one,
 * and otherwise discards them all. getLayout runs these two steps in order and returns null if
 * either fails.
 */
package com.ixverix.javautilities;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LayoutSupport {

    /**
     * Log tag used by every error and debug message in this class.
     */
    private static final String TAG = "SQ-LayoutSupport";

    // MARK: - Private Instance Variables

    private LayoutScreen screen = null;

    /**
     * Devices in claim order, so a device's position in this list equals the context number it was
     * claimed with; the native output refers to devices by that number.
     */
    private ArrayList<LayoutDevice> devices = new ArrayList<>();

    // MARK: - Private Natives

    private native int doLayout(
            int count,
            double[] inFrameX,
            double[] inFrameY,
            double[] inFrameWidth,
            double[] inFrameHeight,
            int[] inContext,
            double[] outFrameX,
            double[] outFrameY,
            double[] outFrameWidth,
            double[] outFrameHeight,
            int[] outContext,
            double[] emphasizeFactor,
            double[] fixedScale,
            double[] fixedTopSpace,
            LayoutScaleMode[] scaleMode,
            double screenX,
            double screenY,
            double screenWidth,
            double screenHeight,
            int screenContext,
            boolean slowMirror
    );

    // MARK: - Static Builder

    public static LayoutSupport getLayout(List<LayoutDevice> inputDevices, LayoutScreen inputScreen, boolean slowMirror) {

        // Construction claims every device and the screen, overwriting any owner and context they
        // already had.
        LayoutSupport layoutSupport = new LayoutSupport(inputDevices, inputScreen);

        // This step only stages a new frame on each matched device; no device's oldFrame changes
        // until confirmLayout succeeds.
        if (!layoutSupport.doLayout(slowMirror)) {
            Log.e(TAG, "Failed to do layout!");
            return null;
        }

        // Fails if any device got no frame from the native output, for example when fewer results
        // came back than there are devices; all staged frames are then cancelled.
        if (!layoutSupport.confirmLayout()) {
            Log.e(TAG, "Failed to confirm layout!");
            return null;
        }

        return layoutSupport;

    }

    // MARK: - Tree Utilities

    public List<LayoutDevice> getDevices() {
        // Returns the live list rather than a copy, so a caller's changes affect later layouts and
        // confirmations.
        return devices;
    }

    public LayoutScreen getScreen() {
        return screen;
    }

    public void cancelLayout() {
        // Clears only the staged newFrame on each device; committed oldFrame values stay as they
        // were.
        if (devices == null) return;
        for (int i = 0; i != devices.size(); i++) {
            LayoutDevice device = devices.get(i);
            device.cancelLayout();
        }
    }

    public boolean confirmLayout() {
        // With an empty device list both loops are skipped and true is returned.
        if (devices == null) return false;
        for (int i = 0; i != devices.size(); i++) {
            // Nothing is committed unless every device has a staged frame; else all are discarded.
            if (devices.get(i).getNewFrame() == null) {
                Log.e(TAG, "Device " + i + " failed to confirm layout!");
                cancelLayout();
                return false;
            }
        }
        // This pass runs only after every device is known to have a staged frame; each
        // device.confirmLayout moves newFrame into oldFrame and clears newFrame.
        for (int i = 0; i != devices.size(); i++) {
            LayoutDevice device = devices.get(i);
            if (!device.confirmLayout()) {
                Log.e(TAG, "Device " + i + " failed to confirm layout!");
                return false;
            };
        }
        return true;
    }

    // MARK: - Builder

    public LayoutSupport(List<LayoutDevice> inputDevices, LayoutScreen inputScreen) {

        // The screen is stored even when no devices are given, but it is claimed only alongside a
        // non-null device list.
        screen = inputScreen;

        if (inputDevices != null) {

            for (int i = 0; i != inputDevices.size(); i++) {
                // The owner set here is what LayoutDevice.doLayout later uses to reach the screen
                // origin; the context is the index i.
                inputDevices.get(i).claim(this, i);
                this.devices.add(inputDevices.get(i));
            }

            if (inputScreen != null) {
                // The screen takes the context one past the last device index, so with three
                // devices the tags are 0, 1 and 2 and the screen gets 3, and screen and device
                // tags do not collide.
                inputScreen.claim(this, inputDevices.size());
            }

        }

    }

    // MARK: - Implementation

    public boolean doLayout(boolean slowMirror) {

        // A screen is required here, because its frame and context are passed to the native
        // routine.
        if (devices == null || screen == null) return false;

        // Collect as arrays
        int count = devices.size();

        LayoutDeviceArray inputDevices = new LayoutDeviceArray();
        LayoutDeviceArray outputDevices = new LayoutDeviceArray();

        // prepare rejects a count of zero, so an empty device list makes the layout fail at this
        // point.
        if (!inputDevices.prepare(count)) {
            Log.e(TAG, "Failed to prepare input device array!");
            return false;
        }

        if (!outputDevices.prepare(count)) {
            Log.e(TAG, "Failed to prepare output device array!");
            return false;
        }

        for (int i = 0; i != count; i++) {

            LayoutDevice device = devices.get(i);

            // An unclaimed device has a null context, which setAt would have to unbox into the int
            // array; this check reports it by index instead.
            if (device.getContext() == null) {
                Log.e(TAG, "Device " + i + " had null context!");
                return false;
            }

            // Copies the device's committed oldFrame, scale mode, the three factors and the
            // context tag into slot i of the parallel arrays.
            inputDevices.setAt(i, device);

        }

        return doLayout(inputDevices, outputDevices, slowMirror);

    }

    private boolean doLayout
    (
            LayoutDeviceArray inputDevices,
            LayoutDeviceArray outputDevices,
            boolean slowMirror
    ) {

        int count = inputDevices.getCount();

        // The native routine reads the input arrays and fills the output arrays, which are read
        // back below; the output arrays start out as zeros.
        double[] emphasizeFactor = inputDevices.getEmphasizeFactor();
        double[] fixedScale = inputDevices.getFixedScale();
        double[] fixedTopSpace = inputDevices.getFixedTopSpace();
        LayoutScaleMode[] scaleMode = inputDevices.getScaleMode();

        double[] inputFrameX = inputDevices.getFrame().getX();
        double[] inputFrameY = inputDevices.getFrame().getY();
        double[] inputFrameWidth = inputDevices.getFrame().getWidth();
        double[] inputFrameHeight = inputDevices.getFrame().getHeight();
        int[] inputContext = inputDevices.getContext();

        double[] outputFrameX = outputDevices.getFrame().getX();
        double[] outputFrameY = outputDevices.getFrame().getY();
        double[] outputFrameWidth = outputDevices.getFrame().getWidth();
        double[] outputFrameHeight = outputDevices.getFrame().getHeight();
        int[] outputContext = outputDevices.getContext();

        // Screen geometry goes to the native side in absolute coordinates; the shift to
        // screen-relative coordinates happens later, per device.
        double screenX = screen.getFrame().getX();
        double screenY = screen.getFrame().getY();
        double screenWidth = screen.getFrame().getWidth();
        double screenHeight = screen.getFrame().getHeight();
        int screenContext = screen.getContext();

        int number = doLayout(
                count,
                inputFrameX,
                inputFrameY,
                inputFrameWidth,
                inputFrameHeight,
                inputContext,
                outputFrameX,
                outputFrameY,
                outputFrameWidth,
                outputFrameHeight,
                outputContext,
                emphasizeFactor,
                fixedScale,
                fixedTopSpace,
                scaleMode,
                screenX,
                screenY,
                screenWidth,
                screenHeight,
                screenContext,
                slowMirror
        );

        // A negative return signals failure; otherwise it is taken as the number of leading output
        // slots that hold results.
        if (number < 0) return false;

        for (int i = 0; i != number; i++) {

            // Each output slot carries the context tag of the device it belongs to, so output
            // order does not need to match input order.
            int context = outputDevices.getContext()[i];

            for (int j = 0; j != devices.size(); j++) {
                LayoutDevice device = devices.get(j);
                // getContext returns an Integer, which is unboxed here, so the tags are compared
                // by value.
                if (device.getContext() != context) {
                    continue;
                }
                // Worked example: with the screen at (100, 50), an output rect at (130, 80, 200,
                // 150) stages (30, 30, 200, 150); a slot whose tag matches no device is dropped,
                // and a device left without a frame makes confirmLayout fail.
                device.doLayout(outputDevices.getFrame().getAt(i));
                break;
            }

        }

        return true;

    }

    private boolean compareScaleModes(LayoutScaleMode a, LayoutScaleMode b) {
        // Logs both names at debug level before comparing, so a null argument throws at name().
        Log.d(TAG, "compareScaleModes: " + a.name() + " ? " + b.name());
        return a.equals(b);
    }

    @Override
    public String toString() {

        // Builds a multi-line dump of every device and then the screen, writing NULL where an
        // entry is absent.
        String retval = "";

        retval += "\nSupport:\n";

        retval += "\nDevices:\n";

        for (int i = 0; i != devices.size(); i++) {
            LayoutDevice device = devices.get(i);
            if (device == null) {
                retval += "\nNULL\n";
                continue;
            }
            retval += "\n";
            retval += device.toString();
            retval += "\n";
        }

        retval += "\nScreen:\n";

        if (screen == null) {
            retval += "\nNULL\n";
        } else {
            retval += "\n";
            retval += screen.toString();
            retval += "\n";
        }

        retval += "\n";

        return retval;

    }

    // Screen Public Classes

    public static class LayoutScreen extends LayoutContext {

        // Private Instance Variables

        private LayoutRect frame;

        // Public Interface

        public LayoutScreen(LayoutRect inputFrame) {
            // The frame uses the same absolute coordinates as device input frames; its x and y are
            // subtracted from every staged device frame.
            frame = inputFrame;
        }

        public LayoutRect getFrame() {
            return frame;
        }

        public void setFrame(LayoutRect inputFrame) {
            frame = inputFrame;
        }

        @Override
        public String toString() {
            // Prints the inherited context section before the frame section.
            String retval = "";
            retval += "\nScreen:\n";
            retval += super.toString();
            retval += "\nFrame:\n";
            if (frame == null) {
                retval += "\nNULL\n";
            } else {
                retval += "\n";
                retval += frame.toString();
                retval += "\n";
            }
            return retval;
        }

    }

    // Device Public Classes

    public static class LayoutDevice extends LayoutContext {

        // Private Instance Variables

        private final double emphasizeFactor;
        /**
         * These three values and the scale mode are only copied into the parallel arrays for the
         * native call and printed by toString; no other Java code here reads them.
         */
        private final double fixedScale;
        private final double fixedTopSpace;
        private final LayoutScaleMode scaleMode;
        /**
         * oldFrame is the committed frame that is fed to the native layout as input; newFrame
         * stays null until doLayout stages a result and is cleared again by confirmLayout or
         * cancelLayout.
         */
        private LayoutRect oldFrame;
        private LayoutRect newFrame;

        // Constructors

        public LayoutDevice() {
            // Defaults to a zero-size frame at the origin, Actual mode, an emphasize factor of 1,
            // a fixed scale of 1 and no top space.
            oldFrame = new LayoutRect();
            newFrame = null;
            scaleMode = LayoutScaleMode.Actual;
            emphasizeFactor = 1d;
            fixedScale = 1d;
            fixedTopSpace = 0d;
        }

        public LayoutDevice(LayoutRect inputOldFrame, LayoutScaleMode inputScaleMode, double inputEmphasizeFactor, double inputFixedScale, double inputFixedTopSpace) {
            // Keeps the given LayoutRect object itself, so later setX or setWidth calls by the
            // caller change this device's committed frame.
            oldFrame = inputOldFrame;
            newFrame = null;
            scaleMode = inputScaleMode;
            emphasizeFactor = inputEmphasizeFactor;
            fixedScale = inputFixedScale;
            fixedTopSpace = inputFixedTopSpace;
        }

        // Frame Utilities

        public boolean doLayout(LayoutRect rect) {
            // Requires the device to be claimed by a LayoutSupport whose screen has a frame,
            // because the screen origin is subtracted from the rect.
            if (rect == null) return false;
            return doLayout(
                    rect.getX() - getOwner().getScreen().getFrame().getX(),
                    rect.getY() - getOwner().getScreen().getFrame().getY(),
                    rect.getWidth(),
                    rect.getHeight()
            );
        }

        public boolean doLayout(double x, double y, double width, double height) {
            // Replaces any frame already staged; the coordinates are taken as given, with no
            // further shifting.
            newFrame = new LayoutRect(x, y, width, height);
            return true;
        }

        public boolean confirmLayout() {
            // With nothing staged this returns false and leaves oldFrame as it was, so two
            // confirms in a row without a new layout fail the second time.
            if (newFrame == null) return false;
            oldFrame = newFrame;
            newFrame = null;
            return true;
        }

        public void cancelLayout() {
            // Discards only the staged result; the committed frame is unchanged.
            newFrame = null;
        }

        // Public Getters

        public double getEmphasizeFactor() {
            return emphasizeFactor;
        }

        public double getFixedScale() {
            return fixedScale;
        }

        public double getFixedTopSpace() {
            return fixedTopSpace;
        }

        public LayoutScaleMode getScaleMode() {
            return scaleMode;
        }

        public LayoutRect getOldFrame() {
            return oldFrame;
        }

        public LayoutRect getNewFrame() {
            return newFrame;
        }

        // Description

        @Override
        public String toString() {

            String retval = "";

            retval += "\nDevice:\n";
            retval += super.toString();

            retval += "\nOld Frame:\n";

            if (oldFrame == null) {
                retval += "\nNULL\n";
            } else {
                retval += "\n";
                retval += oldFrame.toString();
                retval += "\n";
            }

            retval += "\nNew Frame:\n";

            if (newFrame == null) {
                retval += "\nNULL\n";
            } else {
                retval += "\n";
                retval += newFrame.toString();
                retval += "\n";
            }

            retval += "\nEmphasize Factor:\n" + emphasizeFactor;

            retval += "\nFixed Scale:\n" + fixedScale;

            retval += "\nFixed Top Space:\n" + fixedTopSpace;

            retval += "\nScale Mode:\n" + scaleMode.name();

            retval += "\n";

            return retval;

        }

    }

    // Context Public Class

    public static class LayoutContext {

        // Private Instance Variables

        private LayoutSupport owner;
        /**
         * Integer tag that matches native output back to objects; it stays null until a claim with
         * a real index.
         */
        private Integer context;

        // Public Instance Variables

        public LayoutContext() {
            // New objects start with no owner and no context.
            claim();
        }

        public LayoutSupport getOwner() {
            return owner;
        }

        public Integer getContext() {
            return context;
        }

        // Public Implementation

        public void claim() {
            claim(null, null);
        }

        public void claim(LayoutSupport inputOwner, Integer inputContext) {
            // Overwrites both fields unconditionally; claim() with no arguments detaches the
            // object from any owner.
            owner = inputOwner;
            context = inputContext;
        }

        // Description

        @Override
        public String toString() {

            String retval = "";

            retval += "\nContext:\n";

            if (context != null) {
                retval += "\n";
                retval += context.toString();
                retval += "\n";
            } else {
                retval += "\nNULL\n";
            }

            retval += "\n";

            return retval;

        }

    }

    // Frame Public Classes

    public static class LayoutRect {

        // Private Instance Variables

        private double x;
        private double y;
        private double width;
        private double height;

        // Constructors and Accessors

        public LayoutRect() {
            // Zero-size rectangle at the origin.
            x = 0d;
            y = 0d;
            width = 0d;
            height = 0d;
        }

        public LayoutRect(Rect inputRect) {
            // A null Rect leaves all four fields at their default of 0.
            if (inputRect == null) return;
            x = inputRect.left;
            y = inputRect.top;
            // Width and height come from the edges, so Rect(10, 20, 110, 70) gives x 10, y 20,
            // width 100 and height 50.
            width = inputRect.right - inputRect.left;
            height = inputRect.bottom - inputRect.top;
        }

        public LayoutRect(double inputX, double inputY, double inputWidth, double inputHeight) {
            x = inputX;
            y = inputY;
            width = inputWidth;
            height = inputHeight;
        }

        public double getX() {
            return x;
        }

        public void setX(double inputX) {
            x = inputX;
        }

        public double getY() {
            return y;
        }

        public void setY(double inputY) {
            y = inputY;
        }

        public double getWidth() {
            return width;
        }

        public void setWidth(double inputWidth) {
            width = inputWidth;
        }

        public double getHeight() {
            return height;
        }

        public void setHeight(double inputHeight) {
            height = inputHeight;
        }

        // Public Utilities

        public Rect getBounds() {
            // Each edge is cast separately, truncating toward zero; for example, x 10.7 and width
            // 5.6 give left 10 and right 16, so the integer width is 6 rather than 5.6.
            return new Rect(
                    (int) x,
                    (int) y,
                    (int) (x + width),
                    (int) (y + height)
            );
        }

        // Description

        @Override
        public String toString() {
            String retval = "";
            retval += "\nRect:\n";
            retval += "\nX:\n" + x;
            retval += "\nY:\n" + y;
            retval += "\nWidth:\n" + width;
            retval += "\nHeight\n" + height;
            retval += "\n";
            return retval;
        }

    }

    // Enums

    public enum LayoutScaleMode {
        Stretch,
        /**
         * Actual is the mode used by the no-argument LayoutDevice constructor.
         */
        Actual,
        Half,
    }

    // Array Public Classes

    public static class LayoutDeviceArray extends LayoutArray<LayoutDevice> {

        // Private Instance Variables

        private LayoutRectArray frame = null;
        /**
         * Parallel arrays, where index i of each describes the same device; this is the form the
         * native call takes.
         */
        private LayoutScaleMode[] scaleMode = null;
        private double[] emphasizeFactor = null;
        private double[] fixedScale = null;
        private double[] fixedTopSpace = null;
        private int[] context = null;
        /**
         * Until prepare succeeds, every array is null and count is 0, so getAt and setAt need
         * prepare to be called first.
         */
        private int count = 0;

        @Override
        public boolean prepare(int inputCount) {
            // Non-positive counts are rejected, and any arrays from an earlier prepare are left in
            // place.
            if (inputCount <= 0) return false;
            frame = new LayoutRectArray();
            if (!frame.prepare(inputCount)) {
                return false;
            }
            scaleMode = new LayoutScaleMode[inputCount];
            emphasizeFactor = new double[inputCount];
            fixedScale = new double[inputCount];
            fixedTopSpace = new double[inputCount];
            context = new int[inputCount];
            count = inputCount;
            return true;
        }

        // Public Instance Variables

        public LayoutRectArray getFrame() {
            return frame;
        }

        public LayoutScaleMode[] getScaleMode() {
            return scaleMode;
        }

        public double[] getEmphasizeFactor() {
            return emphasizeFactor;
        }

        public double[] getFixedScale() {
            return fixedScale;
        }

        public double[] getFixedTopSpace() {
            return fixedTopSpace;
        }

        public int[] getContext() {
            return context;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public LayoutDevice getAt(int i) {
            // Builds a new device from slot i with a new LayoutRect, so changes to the result do
            // not write back into the arrays.
            LayoutDevice layoutDevice = new LayoutDevice(
                    frame.getAt(i),
                    scaleMode[i],
                    emphasizeFactor[i],
                    fixedScale[i],
                    fixedTopSpace[i]
            );
            // The rebuilt device has a context but no owner, so it cannot reach a screen through
            // doLayout(LayoutRect).
            layoutDevice.claim(null, context[i]);
            return layoutDevice;
        }

        @Override
        public void setAt(int i, LayoutDevice layoutDevice) {
            // A null device leaves the slot as it was: zeros for the numbers and a null scale
            // mode.
            if (layoutDevice == null) return;
            // A null oldFrame is skipped by LayoutRectArray.setAt, so the slot's frame stays at
            // zeros.
            frame.setAt(i, layoutDevice.getOldFrame());
            scaleMode[i] = layoutDevice.getScaleMode();
            emphasizeFactor[i] = layoutDevice.getEmphasizeFactor();
            fixedScale[i] = layoutDevice.getFixedScale();
            fixedTopSpace[i] = layoutDevice.getFixedTopSpace();
            // getContext is unboxed into the int array, so a null context throws here; this is why
            // doLayout checks for it first.
            context[i] = layoutDevice.getContext();
        }

    }

    // Frame Array Public Class

    public static class LayoutRectArray extends LayoutArray<LayoutRect> {

        // Private Instance Variables

        private double[] x = null;
        /**
         * Parallel coordinate arrays, where index i of each belongs to the same rectangle.
         */
        private double[] y = null;
        private double[] width = null;
        private double[] height = null;
        private int count = 0;

        @Override
        public boolean prepare(int inputCount) {
            // Rejects non-positive counts; a successful call replaces every array with a fresh
            // zero-filled one.
            if (inputCount <= 0) return false;
            x = new double[inputCount];
            y = new double[inputCount];
            width = new double[inputCount];
            height = new double[inputCount];
            count = inputCount;
            return true;
        }

        // Public Instance Variables

        public double[] getX() {
            return x;
        }

        public double[] getY() {
            return y;
        }

        public double[] getWidth() {
            return width;
        }

        public double[] getHeight() {
            return height;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public LayoutRect getAt(int i) {
            // Returns a new rectangle built from slot i each time, so edits to it are not stored
            // back.
            return new LayoutRect(x[i], y[i], width[i], height[i]);
        }

        @Override
        public void setAt(int i, LayoutRect layoutRect) {
            // A null rect leaves slot i unchanged.
            if (layoutRect == null) return;
            x[i] = layoutRect.getX();
            y[i] = layoutRect.getY();
            width[i] = layoutRect.getWidth();
            height[i] = layoutRect.getHeight();
        }

    }

    // Array Public Abstract Class

    public abstract static class LayoutArray<T> {

        // Public Abstract Tree Utilities

        public abstract boolean prepare(int inputCount);

        // Public Abstract Getters

        public abstract int getCount();

        /**
         * Both subclasses here build a new object from slot i on each call.
         */
        public abstract T getAt(int i);

        /**
         * Both subclasses here ignore a null object and leave slot i unchanged.
         */
        public abstract void setAt(int i, T object);

        // Description

        @Override
        public String toString() {

            String retval = "";

            retval += "\nArray:\n";

            int count = getCount();

            // An unprepared array, or one with a count of 0, prints as NULL.
            if (count == 0) {
                retval += "\nNULL\n";
                return retval;
            }

            for (int i = 0; i != count; i++) {

                // Every entry is rebuilt through getAt, so the dump shows the current array
                // contents.
                T object = getAt(i);

                retval += "\n" + i + ":\n";

                if (object == null) {
                    retval += "\nNULL\n";
                } else {
                    retval += "\n";
                    retval += object.toString();
                    retval += "\n";
                }

            }

            return retval;

        }

    }

}
