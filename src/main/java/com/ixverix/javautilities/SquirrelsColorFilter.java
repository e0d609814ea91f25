/*
 * Builds a color filter whose matrix paints each pixel one fixed red, green and blue while keeping
 * its alpha, and offers static helpers for color math and bitmaps. A null Integer color gives the
 * identity matrix instead. Colors move between three forms: a packed ARGB int, an int array of
 * red, green, blue, alpha in 0 to 255, and a float array in the same order divided by 256.
 * getColorComponents, getNormalizedColorComponents, getDenormalizedColorComponents and getColor
 * convert between these forms. The channel arithmetic works on boxed arrays from getFloatArray and
 * returns to a packed int through truncate and getColor. The bitmap helpers rasterize drawables,
 * read pixels, crop to the visible area, recolor through a matrix and turn pixels gray.
 */
package com.ixverix.javautilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;

import java.nio.IntBuffer;

public class SquirrelsColorFilter extends ColorMatrixColorFilter {

    private static final String TAG = "SQ-ColorFilter";

    /**
     * Indexes into component arrays and matrix rows for red, green, blue and alpha, in the same
     * order ColorMatrix uses for its rows and columns.
     */
    private static final int COLOR_COMPONENT_INDEX_RED = 0;
    private static final int COLOR_COMPONENT_INDEX_GREEN = 1;
    private static final int COLOR_COMPONENT_INDEX_BLUE = 2;
    private static final int COLOR_COMPONENT_INDEX_ALPHA = 3;
    private static final int COLOR_COMPONENT_COUNT = 4;
    /**
     * Components are scaled by 256, not 255, both when normalized and when denormalized, so 255
     * becomes 0.99609375 and maps back to 255 exactly.
     */
    private static final int COLOR_COMPONENT_SIZE = 256;
    /**
     * Log base 2 of 256, which is 8 bits per channel; getColor uses it as the shift step between
     * channels.
     */
    private static final int COLOR_COMPONENT_BITS = (int) getLogarithm(COLOR_COMPONENT_SIZE, 2);

    private static final int COLOR_COMPONENT_VALUE_MINIMUM = 0;
    private static final int COLOR_COMPONENT_VALUE_MAXIMUM = 255;

    /**
     * Read from a fresh ColorMatrix, which has 20 entries in four rows of five: four multipliers
     * and then a constant. That makes the stride 5 and column 4 the constant.
     */
    private static final int COLOR_MATRIX_LENGTH = new ColorMatrix().getArray().length;
    private static final int COLOR_MATRIX_STRIDE = COLOR_MATRIX_LENGTH / COLOR_COMPONENT_COUNT;

    /**
     * Packed ARGB color the filter was built from; it is transparent when the filter was built
     * from a null Integer.
     */
    private int color;
    /**
     * The same matrix object that was handed to the superclass, kept so callers can read it back.
     */
    private ColorMatrix colorMatrix;

    private SquirrelsColorFilter(ColorMatrix matrix, Integer c) {
        super(matrix);

        // A null color keeps Color.TRANSPARENT, and the matching matrix from
        // getColorMatrix(Integer) is the identity.
        color = ((c == null)? Color.TRANSPARENT : c.intValue());
        colorMatrix = matrix;
    }

    private SquirrelsColorFilter(ColorMatrix matrix, int c) {
        super(matrix);

        color = c;
        colorMatrix = matrix;
    }

    public SquirrelsColorFilter(int c) {
        this(getColorMatrix(Integer.valueOf(c)), Integer.valueOf(c));
    }

    public SquirrelsColorFilter(Integer c) {
        this(getColorMatrix(c), c);
    }

    public int getColor() {
        return color;
    }

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    /**
     * A null color gives the identity matrix, which leaves colors unchanged; any other value goes
     * to the int overload, which builds the solid-color matrix.
     */
    public static ColorMatrix getColorMatrix(Integer c) {
        if (c == null) {
            return new ColorMatrix();
        }
        
        return getColorMatrix(c.intValue());
    }
    
    /**
     * Rows for red, green and blue have zero multipliers and their channel as the constant, on the
     * 0 to 255 scale that ColorMatrix offsets use, so each output channel is fixed whatever the
     * input. With red 128 the red constant is 128. The alpha row keeps the input alpha.
     */
    public static ColorMatrix getColorMatrix(int color) {
        float[] colorMatrixArray = new float[COLOR_MATRIX_LENGTH];
        float[] normalizedComponents = getNormalizedColorComponents(color);
        // Text copy of the matrix, built only for the debug log below; it has no effect on the
        // returned matrix.
        String output = "";
        output += "[\n[";
        // Walks the flat array row by row; with a stride of 5, i = 7 is row 1, column 2.
        for (int i = 0, previousRow = 0, previousColumn = 0; i != COLOR_MATRIX_LENGTH; i++) {
            int row = (i / COLOR_MATRIX_STRIDE);
            int column = (i % COLOR_MATRIX_STRIDE);

            // A new row starts when the row number rises and the column wraps back to 0, so a
            // closing and opening bracket go between rows.
            if ((previousRow < row) && (previousColumn > column)) {
                output += "],\n[";
            }

            switch (row) {
                case COLOR_COMPONENT_INDEX_RED:
                case COLOR_COMPONENT_INDEX_GREEN:
                case COLOR_COMPONENT_INDEX_BLUE:
                    if (column == COLOR_COMPONENT_COUNT) {
                        // Column 4 is the constant; component / 256 multiplied by 256 restores the
                        // channel's 0 to 255 value.
                        colorMatrixArray[i] = normalizedComponents[row] * COLOR_COMPONENT_SIZE;
                    }
                    else {
                        colorMatrixArray[i] = 0.0f;
                    }
                    break;

                case COLOR_COMPONENT_INDEX_ALPHA:
                    // Only the alpha-to-alpha entry is 1 and the alpha constant stays 0, so output
                    // alpha equals input alpha.
                    if (column != COLOR_COMPONENT_INDEX_ALPHA) {
                        colorMatrixArray[i] = 0.0f;
                    }
                    else {
                        colorMatrixArray[i] = 1.0f;
                    }
                    break;

                // Not reached, because the 20-entry array has only four rows.
                default:
                    break;
            }

            output += colorMatrixArray[i];
            if (column != COLOR_MATRIX_STRIDE - 1) {
                output += ", ";
            }

            previousRow = row;
            previousColumn = column;
        }
        output += "]\n]";
        // Logged at debug level on every call, so each filter that is built logs its matrix.
        Log.d(TAG, "Color Matrix:\n" + output);

        return new ColorMatrix(colorMatrixArray);
    }

    @Override
    public String toString() {
        // Lists the channels as red, green, blue, alpha; opaque red gives <[255, 0, 0, 255]>.
        return getIntegerArrayString(getColorComponents(color));
    }

    /**
     * Linear blend a + (b - a) * t, clamped to the range a..b, so a t outside 0..1 gives an end
     * value. With a = 10 and b = 20, t = 0.25 gives 12.5 and t = 2 gives 20. When a exceeds b, the
     * clamp always returns b.
     */
    public static <T extends Number> double getInterpolation(@NonNull T a, @NonNull T b, @NonNull T t) {
        return getClamp(
            ((b.doubleValue() - a.doubleValue()) * t.doubleValue()) + a.doubleValue(),
            a.doubleValue(),
            b.doubleValue()
        );
    }

    /**
     * Change of base: log(value) / log(base).
     */
    public static <T extends Number> double getLogarithm(@NonNull T value, @NonNull T base) {
        return (Math.log(value.doubleValue()) / Math.log(base.doubleValue()));
    }

    /**
     * Raises the value to min first and then lowers it to max, so if min exceeds max the result is
     * max.
     */
    public static <T extends Number> double getClamp(@NonNull T value, @NonNull T min, @NonNull T max) {
        return Math.min(
            max.doubleValue(),
            Math.max(
                min.doubleValue(),
                value.doubleValue()
            )
        );
    }

    /**
     * Expects normalized floats in red, green, blue, alpha order; each is scaled and clamped to 0
     * to 255 before packing.
     */
    public static int getColor(float[] components) {
        return getColor(getDenormalizedColorComponents(components));
    }

    /**
     * Components come as red, green, blue, alpha and are packed as ARGB: blue fills the lowest
     * byte, then green, red and alpha the highest. Values must already be in 0 to 255 because
     * nothing masks them. A null array gives 0.
     */
    public static int getColor(@Nullable int[] components) {
        int result = 0;

        if (components != null) {
            for (int i = 0; i != components.length; i++) {
                int component = components[i];
                // (2 - i + 4) % 4 times 8 gives red 16, green 8, blue 0 and alpha 24, so {255, 0,
                // 0, 255} packs to 0xFFFF0000.
                int componentOffset = (((COLOR_COMPONENT_INDEX_BLUE - i + COLOR_COMPONENT_COUNT) % COLOR_COMPONENT_COUNT) * COLOR_COMPONENT_BITS);

                result |= (component << componentOffset);
            }
        }

        return result;
    }

    /**
     * Inverse of getNormalizedColorComponents: each float is multiplied by 256, cut toward zero
     * and clamped to 0 to 255. A null array gives null.
     */
    public static int[] getDenormalizedColorComponents(float[] components) {
        if (components == null) {
            return null;
        }

        int[] result = new int[components.length];

        for (int i = 0; i != components.length; i++) {
            // 1.0 gives 256, which clamps to 255; 0.5 gives 128; -0.3 gives -76, which clamps to
            // 0; NaN casts to 0.
            result[i] = (int) getClamp(
                (int) (components[i] * COLOR_COMPONENT_SIZE),
                COLOR_COMPONENT_VALUE_MINIMUM,
                COLOR_COMPONENT_VALUE_MAXIMUM
            );
        }

        return result;
    }

    /**
     * Splits c into red, green, blue, alpha and divides each by 256, so 128 becomes 0.5 and 255
     * becomes 0.99609375.
     */
    public static float[] getNormalizedColorComponents(int c) {
        int[] denormalizedComponents = getColorComponents(c);
        float[] result = new float[denormalizedComponents.length];
        for (int i = 0; i != denormalizedComponents.length; i++) {
            int component = denormalizedComponents[i];

            result[i] = (component / (float) COLOR_COMPONENT_SIZE);
        }
        return result;
    }

    /**
     * Returns four values in red, green, blue, alpha order, each 0 to 255, read with the Color
     * channel accessors.
     */
    public static int[] getColorComponents(int c) {
        int[] result = new int[COLOR_COMPONENT_COUNT];

        for (int i = 0; i != result.length; i++) {
            switch (i) {
                case COLOR_COMPONENT_INDEX_RED:
                    result[i] = Color.red(c);
                    break;

                case COLOR_COMPONENT_INDEX_GREEN:
                    result[i] = Color.green(c);
                    break;

                case COLOR_COMPONENT_INDEX_BLUE:
                    result[i] = Color.blue(c);
                    break;
                case COLOR_COMPONENT_INDEX_ALPHA:
                    result[i] = Color.alpha(c);
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Formats a float array as <[1.0, 2.0]>, or as <NULL> for a null array.
     */
    public static String getFloatArrayString(@Nullable float[] array) {
        return getObjectArrayString(getFloatArray(array));
    }

    public static Float[] getFloatArray(@Nullable float[] array) {
        if (array == null) {
            return null;
        }

        Float[] result = new Float[array.length];

        for (int i = 0; i != array.length; i++) {
            result[i] = ((Float) array[i]);
        }

        return result;
    }

    public static String getIntegerArrayString(@Nullable int[] array) {
        return getObjectArrayString(getIntegerArray(array));
    }

    public static Integer[] getIntegerArray(@Nullable int[] array) {
        if (array == null) {
            return null;
        }
        Integer[] result = new Integer[array.length];

        for (int i = 0; i != array.length; i++) {
            result[i] = array[i];
        }

        return result;
    }

    /**
     * Joins each element's toString with commas inside <[ ]>. A null array gives <NULL>, a null
     * element gives NULL, and an empty array gives <[]>.
     */
    public static <T> String getObjectArrayString(@Nullable T[] array) {
        if (array == null) {
            return "<NULL>";
        }

        String result = "";

        result += "<[";
        for (int i = 0; i != array.length; i++) {
            Object value = array[i];

            if (value == null) {
                result += "NULL";
            }
            else {
                result += value.toString();
            }

            if (i != array.length - 1) {
                result += ", ";
            }
        }
        result += "]>";

        return result;
    }

    /**
     * Allocates one int per 4 bytes, which for ARGB_8888 is one int per pixel, and
     * copyPixelsToBuffer fills it with the bitmap's pixel data.
     */
    public static IntBuffer getPixels(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        IntBuffer pixelBuffer = IntBuffer.allocate(bitmap.getByteCount() / 4);

        bitmap.copyPixelsToBuffer(pixelBuffer);

        return pixelBuffer;
    }

    /**
     * Defaults to ARGB_8888, which keeps alpha.
     */
    public static Bitmap rasterize(Drawable drawable) {
        return rasterize(drawable, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap rasterize(Drawable drawable, Bitmap.Config config) {
        if (drawable == null) {
            return null;
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // mutate gives this drawable its own state, so changes made to it do not reach other
            // drawables that share that state.
            drawable = DrawableCompat.wrap(drawable).mutate();
        }
        // The bitmap takes the drawable's intrinsic size; a drawable without one reports -1, which
        // createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(
            drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(),
            config
        );
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the drawable fills the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Applies colorMatrix to one packed color in software. Each output channel is the row's
     * constant / 256 plus the row's four multipliers times the normalized red, green, blue and
     * alpha, and getColor then clamps the sum. With the matrix from getColorMatrix(0xFF804020),
     * any opaque color becomes 0xFF804020. A null matrix returns c unchanged.
     */
    public static int colorize(int c, ColorMatrix colorMatrix) {
        if (colorMatrix == null) {
            return c;
        }

        float[] colorMatrixArray = colorMatrix.getArray();
        float[] components = getNormalizedColorComponents(c);
        float[] output = new float[components.length];

        for (int i = 0; i != components.length; i++) {
            // Row i of the 4x5 matrix starts at index 5 * i.
            int rowIndex = COLOR_MATRIX_STRIDE * i;

            // The index is 4 past the row start, which is the constant column, on the 0 to 255
            // scale.
            output[i] = colorMatrixArray[rowIndex + components.length] / COLOR_COMPONENT_SIZE; // Add translational component from matrix.
            for (int j = 0; j != components.length; j++) {
                output[i] += colorMatrixArray[rowIndex + j] * components[j];
            }
        }

        return getColor(output);
    }

    /**
     * Creates a new bitmap of the same size and config and fills it pixel by pixel through
     * colorize(int, ColorMatrix); the source bitmap is only read.
     */
    public static Bitmap colorize(Bitmap bitmap, ColorMatrix colorMatrix) {
        if (bitmap == null) {
            return null;
        }

        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        for (int x = 0; x != bitmap.getWidth(); x++) {
            for (int y = 0; y != bitmap.getHeight(); y++) {
                result.setPixel(x, y, colorize(bitmap.getPixel(x, y), colorMatrix));
            }
        }

        return result;
    }

    /**
     * Trims to the smallest rectangle that holds every pixel whose alpha is above 0, returning a
     * new bitmap cut from the source.
     */
    public static Bitmap crop(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        // The bounds start inverted, with left at the width and right at -1, so the first visible
        // pixel sets all four; if no pixel is visible they stay inverted.
        int left = bitmap.getWidth();
        int top = bitmap.getHeight();
        int right = -1;
        int bottom = -1;

        for (int x = 0; x != bitmap.getWidth(); x++) {
            for (int y = 0; y != bitmap.getHeight(); y++) {
                // Bits 24 to 31 of a packed ARGB int hold alpha.
                if (((bitmap.getPixel(x, y) >> 24) & 0xff) > 0) {
                    if (x < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                }
            }
        }

        // Returns null for a fully transparent or zero-sized bitmap.
        if ((right < left) || (bottom < top)) {
            return null;
        }

        // The bounds are inclusive, hence the + 1: a single visible pixel at (3, 5) gives a 1x1
        // bitmap taken from (3, 5).
        return Bitmap.createBitmap(bitmap, left, top, (right - left) + 1, (bottom - top) + 1);
    }

    /**
     * Rewrites the bitmap in place, so it must be mutable. Each pixel becomes a gray at the level
     * of its brightest color channel and is made fully opaque. When context or bitmap is null,
     * nothing changes and the method returns false.
     */
    public static boolean grayscale(Context context, Bitmap bitmap) {
        if ((context == null) || (bitmap == null)) {
            return false;
        }

        // android.R.color.black is opaque black, 0xFF000000, so ~blackColor masks off the alpha
        // byte and | blackColor forces alpha to 255.
        int blackColor = ContextCompat.getColor(context, android.R.color.black);

        for (int x = 0; x != bitmap.getWidth(); x++) {
            for (int y = 0; y != bitmap.getHeight(); y++) {
                // Trace for 0x804020A0: the mask gives 0x004020A0, which normalizes to 0.25,
                // 0.125, 0.625, 0. maximumClamp sets all four to 0.625, getColor packs that as
                // 0xA0A0A0A0, and the OR gives 0xFFA0A0A0. Because the alpha is cleared first, it
                // never counts in the maximum.
                bitmap.setPixel(
                    x, y,
                    getColor(
                        truncate(
                            maximumClamp(
                                getFloatArray(
                                    getNormalizedColorComponents(
                                        (bitmap.getPixel(x, y) & (~blackColor))
                                    )
                                )
                            )
                        )
                    ) | blackColor
                );
            }
        }

        return true;
    }

    /**
     * Adds each channel, alpha included, and clamps the result to 255. Two colors with red 128
     * give red 255, because 0.5 + 0.5 = 1.0, times 256 is 256, which clamps to 255.
     */
    public static int addColors(int lhs, int rhs) {
        return getColor(
            truncate(
                add(
                    getFloatArray(
                        getNormalizedColorComponents(
                            lhs
                        )
                    ),
                    getFloatArray(
                        getNormalizedColorComponents(
                            rhs
                        )
                    )
                )
            )
        );
    }

    /**
     * Subtracts each channel, alpha included, and clamps negatives to 0, so any color minus itself
     * is 0, fully transparent black.
     */
    public static int subtractColors(int lhs, int rhs) {
        return getColor(
            truncate(
                subtract(
                    getFloatArray(
                        getNormalizedColorComponents(
                            lhs
                        )
                    ),
                    getFloatArray(
                        getNormalizedColorComponents(
                            rhs
                        )
                    )
                )
            )
        );
    }

    /**
     * Multiplies the channel values divided by 256, so 255 times 255 gives 65025 / 256, which is
     * 254, not 255; white times white is 0xFEFEFEFE.
     */
    public static int multiplyColors(int lhs, int rhs) {
        return getColor(
            truncate(
                multiply(
                    getFloatArray(
                        getNormalizedColorComponents(
                            lhs
                        )
                    ),
                    getFloatArray(
                        getNormalizedColorComponents(
                            rhs
                        )
                    )
                )
            )
        );
    }

    /**
     * Divides each channel. A zero channel in rhs gives infinity, which casts to the largest int
     * and clamps to 255, while 0 / 0 is NaN and becomes 0.
     */
    public static int divideColors(int lhs, int rhs) {
        return getColor(
            truncate(
                divide(
                    getFloatArray(
                        getNormalizedColorComponents(
                            lhs
                        )
                    ),
                    getFloatArray(
                        getNormalizedColorComponents(
                            rhs
                        )
                    )
                )
            )
        );
    }

    /**
     * Fills an array of the same length with the largest value, so {0.25, 0.5, 0.125} gives {0.5,
     * 0.5, 0.5}; grayscale relies on this.
     */
    public static <T extends Number> double[] maximumClamp(T[] lhs) {
        double[] result = new double[lhs.length];

        double maximumValue = maximum(lhs);

        for (int i = 0; i != lhs.length; i++) {
            result[i] = maximumValue;
        }

        return result;
    }

    /**
     * Same as maximumClamp, but with the smallest value.
     */
    public static <T extends Number> double[] minimumClamp(T[] lhs) {
        double[] result = new double[lhs.length];

        double minimumValue = minimum(lhs);

        for (int i = 0; i != lhs.length; i++) {
            result[i] = minimumValue;
        }

        return result;
    }

    /**
     * Starts from null so the first element sets the result. An empty array leaves it null, and
     * unboxing that null throws NullPointerException.
     */
    public static <T extends Number> double maximum(T[] lhs) {
        Double result = null;

        for (int i = 0; i != lhs.length; i++) {
            if (result == null) {
                result = lhs[i].doubleValue();
            }
            else if (lhs[i].doubleValue() > result) {
                result = lhs[i].doubleValue();
            }
        }

        return result;
    }

    public static <T extends Number> double minimum(T[] lhs) {
        Double result = null;

        for (int i = 0; i != lhs.length; i++) {
            if (result == null) {
                result = lhs[i].doubleValue();
            }
            else if (lhs[i].doubleValue() < result) {
                result = lhs[i].doubleValue();
            }
        }

        return result;
    }

    /**
     * Works pair by pair over lhs's length, so rhs must be at least as long.
     */
    public static <T extends Number> double[] maximum(T[] lhs, T[] rhs) {
        double[] result = new double[lhs.length];

        for (int i = 0; i != lhs.length; i++) {
            result[i] = Math.max(lhs[i].doubleValue(), rhs[i].doubleValue());
        }

        return result;
    }

    public static <T extends Number> double[] minimum(T[] lhs, T[] rhs) {
        double[] result = new double[lhs.length];

        for (int i = 0; i != lhs.length; i++) {
            result[i] = Math.min(lhs[i].doubleValue(), rhs[i].doubleValue());
        }

        return result;
    }

    /**
     * Like maximum(lhs, rhs), lhs sets the length and rhs must be at least as long.
     */
    public static <T extends Number> double[] add(T[] lhs, T[] rhs) {
        double[] result = new double[lhs.length];

        for (int i = 0; i != lhs.length; i++) {
            result[i] = (lhs[i].doubleValue() + rhs[i].doubleValue());
        }

        return result;
    }

    public static <T extends Number> double[] subtract(T[] lhs, T[] rhs) {
        double[] result = new double[lhs.length];

        for (int i = 0; i != lhs.length; i++) {
            result[i] = (lhs[i].doubleValue() - rhs[i].doubleValue());
        }

        return result;
    }

    public static <T extends Number> double[] multiply(T[] lhs, T[] rhs) {
        double[] result = new double[lhs.length];

        for (int i = 0; i != lhs.length; i++) {
            result[i] = (lhs[i].doubleValue() * rhs[i].doubleValue());
        }

        return result;
    }

    public static <T extends Number> double[] divide(T[] lhs, T[] rhs) {
        double[] result = new double[lhs.length];

        for (int i = 0; i != lhs.length; i++) {
            result[i] = (lhs[i].doubleValue() / rhs[i].doubleValue());
        }

        return result;
    }

    /**
     * Narrows each double to a float for getColor(float[]).
     */
    public static float[] truncate(double[] lhs) {
        float[] result = new float[lhs.length];

        for (int i = 0; i != lhs.length; i++) {
            result[i] = (float) lhs[i];
        }

        return result;
    }

}
