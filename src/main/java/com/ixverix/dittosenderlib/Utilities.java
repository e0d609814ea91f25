package com.ixverix.dittosenderlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixverix.javautilities.FocusNavPlanner;
import com.ixverix.javautilities.LayoutSupport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.Lock;

@SuppressWarnings("WeakerAccess")
public class Utilities {
    // Vars.
    private static final String TAG = "DT-Utilities";
    /**
     * Shared by all callers; it is only touched inside the synchronized getRandomNumber.
     */
    private static Random random = new Random();

    // Helper methods.
    /**
     * Checks if given array includes given object.
     * @param array The array to check.
     * @param object The object to check against the array.
     * @return Returns whether or not given array includes given object.
     */
    public static boolean include(Object[] array, Object object) {
        for (int i = 0; i != array.length; i++) {
            // The object must not be null, since equals is called on it. Null array entries are
            // fine.
            if (object.equals(array[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Excludes given array of given objects.
     * @param original The original array from which to exclude given objects.
     * @param exclusions The objects to be excluded from given original array.
     * @return Returns a new array excluding given objects from given original array.
     */
    public static Object[] exclude(Object[] original, Object[] exclusions) {
        Object[] array = original;
        Object[] excluded = exclusions;
        while (excluded.length != 0) {
            // Each exclusion removes only the first matching element. Duplicates in the original
            // survive unless the exclusion is listed again. For example, [a, b, a] without [a]
            // gives [b, a].
            array = exclude(array, excluded[0]);
            excluded = Arrays.copyOfRange(excluded, 1, excluded.length);
        }
        // With no exclusions, the original array itself is returned, not a copy.
        return array;
    }

    /**
     * Excludes given array of given object.
     * @param original The original array from which to exclude given object.
     * @param exclusion The object to be excluded from given original array.
     * @return Returns a new array excluding given object from given original array.
     */
    public static Object[] exclude(Object[] original, Object exclusion) {
        for (int i = 0; i != original.length; i++) {
            if (Utilities.checkEquality(original[i], exclusion)) {
                return Utilities.exclude(original, i);
            }
        }
        // With no match, the same array instance is returned, so callers must not assume a new
        // array.
        return original;
    }

    /**
     * Excludes given array of object at given array index.
     * @param original The original array from which given object at given array index will be
     *                 excluded.
     * @param exclusion An index pointing to the object in given original array which will be
     *                  excluded.
     * @return Returns a new array excluding given object at given array index from given original
     *         array.
     */
    public static Object[] exclude(Object[] original, int exclusion) {
        // I. Quick path: Return original array
        if (exclusion < 0 || exclusion >= original.length) {
            // An out-of-range index still returns a new array, unlike the object overload, which
            // returns the original when nothing matches.
            return original.clone();
        } else {
            // II. Quick path: Return fixed array of length 0
            if (original.length == 1) {
                return new Object[0];
            } else {
                // III. Reduced path: Slice array front or back
                if (exclusion == 0) {
                    return Arrays.copyOfRange(original, 1, original.length);
                } else if (exclusion == original.length - 1) {
                    return Arrays.copyOfRange(original, 0, exclusion);
                } else {
                    // IV. Slow path: Normalize array
                    Object[] removed = new Object[original.length - 1];
                    for (int i = 0, j = 0; i != original.length; i++) {
                        if (i != exclusion) {
                            removed[j++] = original[i];
                            // Exactly one index is skipped, so the copy is full once j reaches
                            // length - 1. The break only saves the final pass.
                            if (j == removed.length) {
                                break;
                            }
                        }
                    }
                    return removed;
                }
            }
        }
    }

    /**
     * Checks equality between two possibly null primitives or objects.
     * @param object1 A variable that may or may not be null to compare against given object2.
     * @param object2 a variable that may or may not be null to compare against given object1.
     * @return Returns whether or not given object1 is equal to given object2.
     */
    public static boolean checkEquality(Object object1, Object object2) {
        // Every comparison is logged, including each step of the exclude overloads.
        Logger.d(TAG, Utilities.getIdentifier(object1) + " ? " + Utilities.getIdentifier(object2));
        boolean null1 = object1 == null, null2 = object2 == null;
        if (null1 == null2) {
            // Both null counts as equal. If only one is null, the method falls through to false.
            return (null1) || object1.equals(object2);
        }
        return false;
    }

    /**
     * Checks if given parent is a super class (or super interface) that given child can
     * implement (or extend).
     * @param parent The super class (or super interface) that given child is possibly being
     *               implemented (or extended) by.
     * @param child The child class that possibly implements (or extends) given parent.
     * @return Returns whether or not given child implements (or extends) given parent.
     */
    public static boolean checkCompatibility(@Nullable Class<?> parent, @Nullable Class<?> child) {
        if (parent == null || child == null) {
            return false;
        } else if (parent.isAssignableFrom(child)) {
            return true;
        }
        return false;
    }

    public static boolean checkHuaweiScankitSupport() {
        // Matches the maker string in any case. No scanner capability is checked.
        if (Build.MANUFACTURER.toLowerCase().contains("huawei")) {
            return true;
        }
        return false;
    }

    /**
     * Gets array of color components [normalized].
     */
    public static float[] getNormalizedColorComponents(int color) {
        int[] components = getColorComponents(color);
        float[] normalized = new float[components.length];
        for (int i = 0; i != components.length; i++) {
            // Dividing by 256 rather than 255 pairs with the multiply by 256 in
            // getDenormalizedColorComponents, so 0..255 round-trips exactly: 128 becomes 0.5 and
            // then 128 again.
            normalized[i] = components[i] / (float) Constants.COLOR_COMPONENT_SIZE;
        }
        return normalized;
    }

    // Sanitizers.
    /**
     * Gets color components array (red, green, blue, alpha) from given color.
     */
    public static int[] getColorComponents(int color) {
        int[] components = new int[Constants.COLOR_COMPONENT_COUNT];
        for (int i = 0; i != components.length; i++) {
            switch (i) {
                case Constants.COLOR_COMPONENT_INDEX_RED:
                    // The order is red, green, blue, alpha, each 0..255. Other methods here index
                    // components in this order.
                    components[i] = Color.red(color); break;
                case Constants.COLOR_COMPONENT_INDEX_GREEN:
                    components[i] = Color.green(color); break;
                case Constants.COLOR_COMPONENT_INDEX_BLUE:
                    components[i] = Color.blue(color); break;
                case Constants.COLOR_COMPONENT_INDEX_ALPHA:
                    components[i] = Color.alpha(color); break;
            }
        }
        return components;
    }

    public static <T extends Number> double getLogarithm(@NonNull T num, @NonNull T base) {
        double y = Math.log(num.doubleValue());
        double x = Math.log(base.doubleValue());
        // Change of base: num 8 with base 2 gives 3. A base of 1 divides by zero.
        return y / x;
    }

    /**
     * Gets color from given colorComponents array [normalized].
     */
    public static int getColor(float[] colorComponents) {
        return getColor(getDenormalizedColorComponents(colorComponents));
    }

    /**
     * Gets color from given colorComponents array.
     */
    public static int getColor(int[] colorComponents) {
        int out = 0;
        for (int i = 0; i != colorComponents.length; i++) {
            // Components come as red, green, blue, alpha and are packed as ARGB: blue in the lowest
            // bits, then green, red and alpha. Values above the component width spill into the
            // next component's bits.
            int place = (Constants.COLOR_COMPONENT_INDEX_BLUE - i + Constants.COLOR_COMPONENT_COUNT)
                    % Constants.COLOR_COMPONENT_COUNT;
            out |= colorComponents[i] << (Constants.COLOR_COMPONENT_BITS * place);
        }
        return out;
    }

    /**
     * Applies given colorMatrix to given color.
     */
    public static int colorize(int color, ColorMatrix colorMatrix) {
        // A null matrix leaves the color unchanged.
        if (colorMatrix == null) {
            return color;
        }
        float[] colorMatrixElements = colorMatrix.getArray();
        float[] normalizedColorComponents = getNormalizedColorComponents(color);

        float[] colorize = new float[normalizedColorComponents.length];
        for (int i = 0; i != normalizedColorComponents.length; i++) {
            // Row i of the matrix is read with stride COLOR_MATRIX_STRIDE. The element just after
            // the four multipliers is the row's constant term, on the 0..255 scale, so the sum
            // starts from it normalized. The order here is red, green, blue, alpha, which is also
            // the ColorMatrix row order.
            float sum = colorMatrixElements[Constants.COLOR_MATRIX_STRIDE * i + normalizedColorComponents.length]
                    / Constants.COLOR_COMPONENT_SIZE;
            for (int j = 0; j != normalizedColorComponents.length; j++) {
                sum += colorMatrixElements[Constants.COLOR_MATRIX_STRIDE * i + j] * normalizedColorComponents[j];
            }
            colorize[i] = sum;
        }
        return getColor(colorize);
    }

    /**
     * Applies given colorMatrix to given bitmap.
     */
    public static Bitmap colorize(Bitmap bitmap, ColorMatrix colorMatrix) {
        if (bitmap == null) {
            return null;
        }
        // The result is a new bitmap of the same size and config. The input is only read, and a
        // null matrix yields a plain copy.
        Bitmap colorized = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        for (int i = 0; i != bitmap.getWidth(); i++) {
            for (int j = 0; j != bitmap.getHeight(); j++) {
                colorized.setPixel(i, j, colorize(bitmap.getPixel(i, j), colorMatrix));
            }
        }
        return colorized;
    }

    /**
     * Rasterizes given drawable [null ARGB_8888].
     */
    public static Bitmap rasterize(Drawable drawable) {
        return rasterize(drawable, Bitmap.Config.ARGB_8888);
    }

    /**
     * Rasterizes given drawable [null].
     */
    public static Bitmap rasterize(Drawable drawable, Bitmap.Config config) {
        if (drawable == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Before API 21, the drawable is wrapped and mutated so the bounds set below do not
            // leak into other drawables sharing its state.
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes that are
        // not positive.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), config);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are set to the whole canvas so the drawable fills the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Gets String array from given objects array.
     */
    public static <T> String getObjectArrayString(@Nullable T[] objects) {
        if (objects == null) {
            return "<NULL>";
        }

        // I. Base case
        String result = "";
        // For example, [1, null] gives "<[1, NULL]>", and a null array gives "<NULL>".
        result += "<";

        result += "[";
        for (int i = 0; i != objects.length; i++) {
            if (objects[i] == null) {
                result += "NULL";
            } else {
                result += objects[i].toString();
            }
            if (i != objects.length - 1) {
                result += ", ";
            }
        }
        result += "]";

        result += ">";
        return result;
    }

    /**
     * Gets de-normalized color components array from given normalized colorComponents array.
     */
    public static int[] getDenormalizedColorComponents(float[] normalizedColorComponents) {
        int[] denormalized = new int[normalizedColorComponents.length];
        for (int i = 0; i != normalizedColorComponents.length; i++) {
            // The value is clamped to 0..255 so a component of 1.0 or more, such as 256 from 1.0 *
            // 256, becomes 255, and negatives from a color matrix become 0.
            denormalized[i] = (int) getClamp(
                    (int) (normalizedColorComponents[i] * Constants.COLOR_COMPONENT_SIZE),
                    Constants.COLOR_COMPONENT_VALUE_MINIMUM,
                    Constants.COLOR_COMPONENT_VALUE_MAXIMUM);
        }
        return denormalized;
    }

    /**
     * Gets String array from given integer array.
     */
    public static String getIntegerArrayString(@Nullable int[] integers) {
        return getObjectArrayString(getIntegerArray(integers));
    }

    public static <T extends Number> double getClamp(@NonNull T value, @NonNull T min, @NonNull T max) {
        // For example, 300 clamped to 0..255 gives 255. The result is always a double.
        return Math.min(max.doubleValue(), Math.max(min.doubleValue(), value.doubleValue()));
    }

    /**
     * Grayscales given bitmap in-place.
     */
    public static boolean grayscale(Context context, Bitmap bitmap) {
        // I. Base case
        if (context == null || bitmap == null) {
            return false;
        }
        // This is opaque black, used as a mask for the alpha bits.
        int alpha = ContextCompat.getColor(context, android.R.color.black);

        // II. Iterate
        for (int i = 0; i != bitmap.getWidth(); i++) {
            for (int j = 0; j != bitmap.getHeight(); j++) {
                // The bits set in the black color are cleared before reading, so the alpha slot is
                // read as 0 and never wins the maximum. Every slot then takes the largest
                // component, and OR-ing black back in keeps the pixel opaque. For example, red
                // 200, green 100 and blue 50 become 200 in all three channels.
                Float[] nc = getFloatArray(getNormalizedColorComponents(bitmap.getPixel(i, j) & (~alpha)));
                float[] clamped = truncate(maximumClamp(nc));
                bitmap.setPixel(i, j, (getColor(clamped) | alpha));
            }
        }
        return true;
    }

    /**
     * Gets Float array from given float array.
     */
    public static Float[] getFloatArray(@Nullable float[] floats) {
        if (floats == null) {
            return null;
        }

        Float[] values = new Float[floats.length];
        for (int i = 0; i != floats.length; i++) {
            values[i] = floats[i];
        }
        return values;
    }

    /**
     * Gets maximum-clamped double array from given double array.
     */
    public static <T extends Number> double[] maximumClamp(T[] values) {
        double[] clamped = new double[values.length];
        double max = maximum(values);
        for (int i = 0; i != values.length; i++) {
            // This does not clamp per element. Every slot becomes the array's maximum.
            clamped[i] = max;
        }
        return clamped;
    }

    /**
     * Gets minimum-clamped double array from given double array.
     */
    public static <T extends Number> double[] minimumClamp(T[] values) {
        double[] clamped = new double[values.length];
        double min = minimum(values);
        for (int i = 0; i != values.length; i++) {
            // Every slot becomes the array's minimum.
            clamped[i] = min;
        }
        return clamped;
    }

    /**
     * Gets maximum value from given values array.
     */
    public static <T extends Number> double maximum(T[] values) {
        Double maximum = null;
        for (int i = 0; i != values.length; i++) {
            if (maximum == null) {
                // The first element seeds the maximum. An empty array leaves it null, and unboxing
                // it on return throws NullPointerException.
                maximum = values[i].doubleValue();
            } else {
                if (values[i].doubleValue() > maximum) {
                    maximum = values[i].doubleValue();
                }
            }
        }
        return maximum;
    }

    /**
     * Gets minimum value from given values array.
     */
    public static <T extends Number> double minimum(T[] values) {
        Double minimum = null;
        for (int i = 0; i != values.length; i++) {
            if (minimum == null) {
                // The first element seeds the minimum. An empty array leaves it null, and unboxing
                // it on return throws NullPointerException.
                minimum = values[i].doubleValue();
            } else {
                if (values[i].doubleValue() < minimum) {
                    minimum = values[i].doubleValue();
                }
            }
        }
        return minimum;
    }

    /**
     * Gets Integer array from given integer array.
     */
    public static Integer[] getIntegerArray(@Nullable int[] integers) {
        if (integers == null) {
            return null;
        }

        Integer[] values = new Integer[integers.length];
        for (int i = 0; i != integers.length; i++) {
            values[i] = integers[i];
        }
        return values;
    }

    /**
     * Gets quantized float array from given double array.
     */
    public static float[] truncate(double[] doubles) {
        float[] floats = new float[doubles.length];
        for (int i = 0; i != doubles.length; i++) {
            floats[i] = (float) doubles[i];
        }
        return floats;
    }

    // DEBUG methods.
    /**
     * Throws an exception that indicates that given className must exist as a singleton.
     */
    public static void throwSingletonExistenceException(@NonNull String className) throws DittoException {
        String msg = className + " must exist!";
        Logger.e(TAG, msg);
        throw new DittoException(msg);
    }

    /**
     * Throws an exception that indicates that given className cannot be created more than once.
     */
    public static void throwSingletonInstanceException(@NonNull String className) throws DittoException {
        String msg = className + " cannot be created more than once!";
        Logger.e(TAG, msg);
        throw new DittoException(msg);
    }

    // Helper methods.
    /**
     * Sleeps the current thread for a random time to reduce inter-thread race conditions.
     */
    public static boolean preventThreadLock() {
        long millis = (long) getRandomNumber(250, 500);
        Logger.d(TAG, "Preventing thread lock on thread " + getIdentifier(Thread.currentThread()) + " with time: " + millis);
        // Sleeps 250 to 499 ms. Returns true if the sleep was interrupted.
        return sleep(millis);
    }

    /**
     * Indicates whether or not given object is null for debug purposes.
     */
    public static String getIdentifier(@Nullable Object object) {
        if (object == null) {
            return "<NULL>";
        } else {
            if (object instanceof Enum) {
                // Enums show name(), so an overridden toString does not affect the identifier.
                // Both forms end with the hash in hex, as in <"X" (#0x1f)>.
                return "<\"" + ((Enum<?>) object).name() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>";
            } else {
                return "<\"" + object.toString() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>";
            }
        }
    }

    /**
     * Gets random number between the smaller (included) and the larger (not included) of given
     * start and end.
     */
    public synchronized static int getRandomNumber(int start, int end) {
        // I. Base case
        if (start == end) {
            return start;
        } else {
            // Equal bounds were handled above, so this swap only runs when start is strictly
            // smaller.
            if (start <= end) {
                int temp = end;
                end = start;
                start = temp;
            }
        }

        // II. Actual gets
        return end + Math.abs(random.nextInt()) % (start - end);
    }

    /**
     * Sleeps current thread for given amount of milliseconds. Returns if an interruption occurred.
     */
    public static boolean sleep(long milliSeconds) {
        try {
            // An interrupted sleep is caught here and not rethrown. The thread's interrupt status
            // is left cleared, and the caller only sees true.
            Thread.sleep(milliSeconds);
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Gets raw dimension representation of given res based on given context.
     */
    public static float getRawDimension(Context context, int res) {
        return context.getResources().getDimension(res);
    }

    /**
     * Gets dimension floating-point representation of given res based on given context.
     */
    public static float getDimension(Context context, int res) {
        // Pixels are divided by density, giving density-independent units. For example, 24 px at
        // density 2 gives 12.
        return getRawDimension(context, res) / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Hides input hardware for given activity.
     * @param activity The activity with input hardware that mandates hiding.
     * @return Returns whether or not input was hidden.
     */
    public static boolean hideInput(Activity activity) {
        if (activity == null) {
            return false;
        } else {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Focus is cleared before hiding. The window token comes from the focused view, so
                // with no focus nothing is hidden and false is returned.
                view.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows input software for given activity and view.
     * @param activity The activity with input hardware that mandates showing.
     * @param view The view that requests showing.
     * @return Returns whether or not input was shown.
     */
    public static boolean showInput(Activity activity, View view) {
        if (activity == null || view == null) {
            return false;
        } else {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, 0);
            return true;
        }
    }

    /**
     * Disables given view in all ways (makes view invisible, unfocusable, unclickable, disabled).
     * @param view The view to be disabled.
     * @return Returns whether or not given view was disabled.
     */
    public static boolean disable(@Nullable View view) {
        if (view == null) {
            return false;
        } else {
            // INVISIBLE keeps the view's layout space, unlike GONE.
            view.setVisibility(View.INVISIBLE);
            view.setClickable(false);
            view.setEnabled(false);
            view.setFocusable(false);
            return true;
        }
    }

    /**
     * Enables given view in all ways (makes view visible, focusable, clickable, enabled).
     * @param view The view to be enabled.
     * @return Returns whether or not given view was enabled.
     */
    public static boolean enable(@Nullable View view) {
        if (view == null) {
            return false;
        } else {
            view.setVisibility(View.VISIBLE);
            view.setClickable(true);
            view.setEnabled(true);
            view.setFocusable(true);
            return true;
        }
    }

    /**
     * Gets inverse color result from given color. A null activity results in given color.
     */
    public static int getInverseColor(Activity activity, int color) {
        if (activity == null) {
            return color;
        } else {
            // OR-ing in opaque black forces full alpha after inverting the color bits: 0xFF102030
            // becomes 0xFFEFDFCF.
            return ContextCompat.getColor(activity, android.R.color.black) | (~color);
        }
    }

    /**
     * Gets inverse color result from given color. A null potential result results in
     * Integer.MAX_VALUE.
     */
    public static int getInverseColor(Activity activity, Integer potentialResult) {
        if (potentialResult == null) {
            // Integer.MAX_VALUE is the sentinel for a missing color.
            return Integer.MAX_VALUE;
        } else {
            return getInverseColor(activity, potentialResult.intValue());
        }
    }

    /**
     * Gets windowBackground color from the activity theme.
     */
    public static Integer getThemeWindowBackgroundColor(Activity activity) {
        return getThemeBackgroundColor(activity, android.R.attr.windowBackground);
    }

    /**
     * Gets background color from the activity theme based on given id.
     */
    public static Integer getThemeBackgroundColor(Activity activity, int id) {
        // I. Base case
        if (activity == null) {
            return null;
        }

        // II. Get theme color index
        TypedValue typedValue = new TypedValue();
        // References are resolved, but a windowBackground that resolves to a drawable rather than
        // a color gives null below.
        activity.getTheme().resolveAttribute(id, typedValue, true);
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        return null;
    }

    /**
     * Locks given lock.
     */
    public static void lock(Lock lock) {
        // I. Quick path: Null lock
        if (lock == null) { return; }

        // II. Lock
        lock.lock();
    }

    /**
     * Throws an exception that indicates that given lock cannot be unlocked on a non-locker thread.
     */
    public static void throwUnlockException(@NonNull Lock lock) throws DittoException {
        String msg = "Cannot unlock on non-locker thread (" + Utilities.getIdentifier(lock) + ")!";
        Logger.e(TAG, msg);
        throw new DittoException(msg);
    }

    /**
     * Unlocks given lock
     */
    public static void unlock(Lock lock) {
        // I. Quick path: Null lock
        if (lock == null) { return; }

        // II. Unlock
        lock.unlock();
    }

    // DEBUG methods.
    /**
     * Throws an exception that indicates that given methodName has not been implemented.
     */
    public static void throwUnimplementedException(@NonNull String methodName) throws DittoException {
        Logger.e(TAG, "Unimplemented: " + methodName);
        // The exception message is only the method name; the "Unimplemented" prefix goes to the
        // log.
        throw new DittoException(methodName);
    }

    /**
     * Gets device name. Defaults to empty string.
     */
    public static String getDeviceName(Context context) {
        // I. Base case
        if (context == null) {
            return "";
        }

        // II. SDK dependent device name retrieval
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        } else {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // This avoids repeating the maker when the model already starts with it. Only the
            // maker is capitalized in the joined form, as in "Maker M1".
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }
    }

    /**
     * Upper-cases the first character of given text.
     */
    public static String capitalize(String text) {
        if (text == null) {
            return text;
        } else if (text.length() == 0) {
            return text;
        } else if (Character.isUpperCase(text.charAt(0))) {
            return text;
        } else {
            // Only the first character changes. The rest is kept as given.
            return Character.toUpperCase(text.charAt(0)) + text.substring(1);
        }
    }

    /**
     * Gets bitmap from given assetName.
     */
    public static Bitmap getAssetBitmap(@Nullable Context context, @Nullable String assetName) {
        // I. Quick path: Null base case
        if (context == null || assetName == null) {
            return null;
        }

        // II. Retrieve
        Bitmap bitmap = null;
        try {
            InputStream input = context.getAssets().open(assetName);
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // File utility methods.
    /**
     * Gets internal asset content from given context and assetName.
     */
    public static String getAssetContent(@Nullable Context context, @Nullable String assetName) {
        String content = "";
        if (context == null || assetName == null) {
            return content;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)));

            // do reading, usually loop until end of file reading
            String line = "";
            while ( (line = reader.readLine()) != null) {
                // readLine strips line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab". A read error returns whatever was read before it.
                content += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return content;
    }

    /**
     * Gets Spanned from given html.
     */
    public static Spanned getHTML(String rawHTML) {
        // I. Quick path: Null base case
        if (rawHTML == null) {
            return null;
        }

        // II. SDK-specific transform
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(rawHTML, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(rawHTML);
        }
    }

    /**
     * Gets Spanned from given html.
     */
    public static Spanned getHTML(String rawHTML, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        // I. Quick path: Null base case
        if (rawHTML == null) {
            return null;
        }

        // II. SDK-specific transform
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(rawHTML, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        } else {
            return Html.fromHtml(rawHTML, imageGetter, tagHandler);
        }
    }

    /**
     * Copies focus transitional attributes from target to source View.
     */
    public static boolean copyFocusTransitions(View source, View target) {
        // I. Base case
        if (source == null || target == null) {
            return false;
        }

        // II. Link vertical transitions
        source.setNextFocusUpId(target.getNextFocusUpId());
        source.setNextFocusDownId(target.getNextFocusDownId());
        // III. Link horizontal transitions
        source.setNextFocusLeftId(target.getNextFocusLeftId());
        source.setNextFocusRightId(target.getNextFocusRightId());
        // IV. Link in place transitions
        source.setNextFocusForwardId(target.getNextFocusForwardId());
        return true;
    }

    /**
     * Links focus transitional attributes from source to target View.
     */
    public static boolean linkFocusTransitions(View source, View target) {
        // I. Base case
        if (source == null || target == null) {
            return false;
        }

        // II. Link vertical transitions
        source.setNextFocusUpId(target.getId());
        source.setNextFocusDownId(target.getId());
        // III. Link horizontal transitions
        source.setNextFocusLeftId(target.getId());
        source.setNextFocusRightId(target.getId());
        // IV. Link in place transitions
        source.setNextFocusForwardId(target.getId());
        return true;
    }

    /**
     * Doubly-links focus transitional attributes between two views.
     */
    public static boolean doublyLinkFocusTransitions(View view1, View view2) {
        // Short-circuit: if the first link fails, the second is skipped. Both calls fail only on a
        // null view.
        return linkFocusTransitions(view1, view2) && linkFocusTransitions(view2, view1);
    }

    /**
     * Gets size of given view.
     */
    public static Point getSize(@Nullable View view) {
        return getSize(getBounds(view));
    }

    /**
     * Gets size of given bounds.
     */
    public static Point getSize(@Nullable Rect bounds) {
        if (bounds == null) {
            return new Point(Constants.NULL_POINT);
        } else {
            return new Point(bounds.right - bounds.left, bounds.bottom - bounds.top);
        }
    }

    /**
     * Gets center of given view.
     */
    public static Point getCenter(@Nullable View view) {
        return getCenter(getBounds(view));
    }

    /**
     * Gets center of given bounds.
     */
    public static Point getCenter(@Nullable Rect bounds) {
        if (bounds == null) {
            return new Point(Constants.NULL_POINT);
        } else {
            // Integer division rounds toward zero, so left 10 and right 15 give a center x of 12.
            return new Point(bounds.left + (bounds.right - bounds.left) / 2, bounds.top + (bounds.bottom - bounds.top) / 2);
        }
    }

    /**
     * Gets center of given activity.
     */
    public static Point getCenter(@Nullable Activity activity) {
        return getCenter(getBounds(activity));
    }

    /**
     * Gets unsized (minimum -> maximum) bounds based on given potentialMinimum and potentialMaximum points.
     */
    public static Rect getUnsizedBounds(@Nullable Point potentialMinimum, @Nullable Point potentialMaximum) {
        if (potentialMinimum == null || potentialMaximum == null) {
            return new Rect(Constants.NULL_RECT);
        } else {
            Rect bounds = new Rect();
            // Min and max per axis order the corners, so (5, 9) and (2, 3) give left 2, top 3,
            // right 5 and bottom 9.
            bounds.left = Math.min(potentialMinimum.x, potentialMaximum.x);
            bounds.top = Math.min(potentialMinimum.y, potentialMaximum.y);
            bounds.right = Math.max(potentialMinimum.x, potentialMaximum.x);
            bounds.bottom = Math.max(potentialMinimum.y, potentialMaximum.y);
            return bounds;
        }
    }

    /**
     * Gets sized (origin -> size) bounds based on given origin and size points.
     */
    public static Rect getSizedBounds(@Nullable Point origin, @Nullable Point size) {
        if (origin == null || size == null) {
            return new Rect(Constants.NULL_RECT);
        } else {
            Rect bounds = new Rect();
            bounds.left = origin.x;
            bounds.top = origin.y;
            // The size is added as is, so a negative size gives right less than left.
            bounds.right = origin.x + size.x;
            bounds.bottom = origin.y + size.y;
            return bounds;
        }
    }

    /**
     * Gets bounds from given focusRect.
     */
    public static Rect getBounds(@Nullable FocusNavPlanner.FocusRect focusRect) {
        if (focusRect == null) {
            return new Rect(Constants.NULL_RECT);
        } else {
            Rect bounds = new Rect();
            bounds.left = (int) focusRect.getLeft();
            bounds.top = (int) focusRect.getTop();
            // The left edge and width are truncated separately. The LayoutRect overload truncates
            // their sum, so x 0.6 with width 0.6 gives right 0 here and 1 there.
            bounds.right = bounds.left + (int) focusRect.getWidth();
            bounds.bottom = bounds.top + (int) focusRect.getHeight();
            return bounds;
        }
    }

    /**
     * Gets bounds from given layoutRect.
     */
    public static Rect getBounds(@Nullable LayoutSupport.LayoutRect layoutRect) {
        if (layoutRect == null) {
            return new Rect(Constants.NULL_RECT);
        } else {
            Rect bounds = new Rect();
            bounds.left = (int) layoutRect.getX();
            bounds.top = (int) layoutRect.getY();
            bounds.right = (int) (layoutRect.getX() + layoutRect.getWidth());
            bounds.bottom = (int) (layoutRect.getY() + layoutRect.getHeight());
            return bounds;
        }
    }

    /**
     * Gets bounds from given view.
     */
    public static Rect getBounds(@Nullable View view) {
        if (view == null) {
            return new Rect(Constants.NULL_RECT);
        } else {
            Rect bounds = new Rect();
            Point point = getLocation(view);
            bounds.left = point.x;
            bounds.top = point.y;
            bounds.right = bounds.left + view.getWidth();
            bounds.bottom = bounds.top + view.getHeight();
            return bounds;
        }
    }

    /**
     * Gets bounds from given activity.
     */
    public static Rect getBounds(@Nullable Activity activity) {
        // I. Quick path: Null base case
        if (activity == null) {
            return new Rect(Constants.NULL_RECT);
        }

        // Gets relative to decor view
        return getBounds(activity.getWindow().getDecorView());
    }

    /**
     * Gets absolute view location.
     */
    public static Point getLocation(@Nullable View view) {
        if (view == null) {
            return new Point(Constants.NULL_POINT);
        } else {
            int[] bounds = new int[2];
            // Screen coordinates, not parent-relative ones, so the bounds derived from this are
            // absolute on screen.
            view.getLocationOnScreen(bounds);
            return new Point(bounds[0], bounds[1]);
        }
    }

    /**
     * Determines if the given text is empty.
     * @param context The reference context to resolve values against.
     * @param sequence The character sequence, including one origining from a {@link TextView},
     *                 that should be checked for emptiness.
     * @return Whether or not the given text is empty.
     */
    public static boolean checkEmptyStringError(@Nullable Context context, @Nullable Spanned sequence) {
        // I. Base case
        if (context == null) {
            // Without a context, the text is reported as empty.
            return true;
        }

        // II. String checks
        if (sequence == null) {
            return true;
        }
        // Whitespace-only text counts as empty.
        if (sequence.toString().trim().isEmpty()) {
            return true;
        }
        // III. Error result check
        if (sequence.toString().trim().equals(context.getString(R.string.error_empty_string))) {
            return true;
        }

        return false;
    }

    /**
     * Parses color representation from given raw string. Uses {@link Color} standard implementation
     * under the hood.
     * @param context The context to resolve default values against.
     * @param color The color string to parse (possibly prefixed with pound sign character).
     * @return The parsed color. Defaults to context resolved color android.R.color.black on null
     *         or empty color String input, and to 0 on null context. In the case that a parsing
     *         exception occurs, the function will crash the application.
     */
    public static int parseColor(Context context, String color) {
        if (context == null) {
            // 0 is returned instead of black because black cannot be resolved without a context.
            return 0;
        }
        // I. Parse color properly
        if (color == null) {
            return ContextCompat.getColor(context, android.R.color.black);
        } else {
            if (color.length() == 0) {
                return ContextCompat.getColor(context, android.R.color.black);
            }
            // Unparseable input makes Color.parseColor throw IllegalArgumentException. Hex forms
            // need the leading "#".
            return Color.parseColor(color);
        }
    }

    /**
     * Gets the name of the running app process with given pid. Defaults to empty string.
     */
    public static String getProcessName(Context context, int pid) {
        // I. Base case
        if (context == null) {
            return "";
        }

        // II. Find corresponding process name
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // The first process whose pid matches wins. With no match, the result is an empty string.
        for(ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == pid) {
                Log.d(TAG, processInfo.processName);
                return processInfo.processName;
            }
        }

        return "";
    }

    /**
     * Reads text from given fileName.
     */
    public static String read(String fileName) {
        // I. Extract
        ArrayList<String> tokens = new ArrayList<>();
        if (read(fileName, tokens)) {
            // II. Assemble lines with newline character
            String result = "";
            for (int i = 0; i != tokens.size(); i++) {
                result += tokens.get(i);
                // A newline follows every line, including the last, so a non-empty result always
                // ends with "\n".
                result += "\n";
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Reads text from given fileName and appends it to given tokens array.
     */
    public static boolean read(String fileName, List<String> tokens) {
        if (fileName == null || tokens == null) {
            return false;
        } else {
            Logger.i(TAG, "Reading (" + fileName + ")...");
        }

        boolean success = false;
        BufferedReader bufferedReader = null;
        FileReader fileReader = null;
        try {
            File file = new File(fileName);
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are appended to the caller's list as they are read, so a failed read can
                // leave a partial result behind.
                tokens.add(line);
            }
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while closing also reports false, even though tokens may already hold
                // every line.
                success = false;
            }
        }

        if (success) {
            Logger.i(TAG, "Read successfully (" + fileName + ")!");
        } else {
            Logger.e(TAG, "Read unsuccessfully (" + fileName + ")!");
        }
        return success;
    }

    /**
     * Deletes given filePath.
     */
    public static boolean delete(String filePath) {
        // I. Base case
        if (filePath == null) {
            return false;
        } else {
            Logger.i(TAG, "Deleting (" + filePath + ")...");
        }

        // II. Execute
        boolean success = false;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                success = file.delete();
            } else {
                // A file that is already missing counts as a successful delete.
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (success) {
            Logger.i(TAG, "Deleted successfully (" + filePath + ")!");
        } else {
            Logger.e(TAG, "Deleted unsuccessfully (" + filePath + ")!");
        }
        return success;
    }

    /**
     * Writes text to given fileName.
     */
    public static boolean write(String fileName, List<String> data) {
        if (fileName == null || data == null) {
            return false;
        }

        // The name is split on the separator and rebuilt from the root, because a separator is
        // always prepended. Every segment but the last is created as a directory. For example,
        // "a/b/f.txt" creates "/a" and "/a/b" and then writes "/a/b/f.txt".
        String[] identifiers = fileName.split(File.separator);
        String filePath = "";
        filePath += File.separatorChar;
        boolean success = true;
        for (int i = 0; i != identifiers.length; i++) {
            filePath += identifiers[i];
            if (i != identifiers.length - 1) {
                try {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            success = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
                // The first directory that cannot be created stops the walk, and nothing is
                // written.
                if (!success) {
                    Logger.e(TAG, "Bad path!");
                    break;
                }

                filePath += File.separatorChar;
            }
        }

        if (success) {
            Logger.i(TAG, "Writing (" + filePath + ")...");
        } else {
            return false;
        }

        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;
        try {
            File file = new File(filePath);
            // FileWriter replaces any existing content. Each entry is then followed by a line
            // separator, including the last.
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            for (int i = 0; i != data.size(); i++) {
                bufferedWriter.write(data.get(i));
                bufferedWriter.newLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }

        if (success) {
            Logger.i(TAG, "Wrote successfully (" + filePath + ")!");
        } else {
            Logger.e(TAG, "Wrote unsuccessfully (" + filePath + ")!");
        }
        return success;
    }

    static boolean clipboard(Context ctx, String label, String text) {
        // I. Base case
        if (ctx == null || label == null || text == null) {
            return false;
        }

        // II. Configure clip data
        ClipboardManager clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // Nothing is set unless the clipboard service is available.
        ClipData clip = ClipData.newPlainText(label, text);

        // III. Record
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clip);
            return true;
        }
        return false;
    }
}
