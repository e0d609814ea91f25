/*
 * Drawable that renders one line of text centered in its bounds with an anti-aliased paint, sizing
 * itself to the measured text. The short constructor takes a Button's default text size, converted
 * to sp, with white centered text. The long one converts the sp size back to pixels, measures the
 * text and logs the context through initialize.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.Utilities;

public class TextDrawable extends Drawable implements DittoView {
    private static final String TAG = "DT-Text";
    private String text;
    private Paint paint;
    private int width;
    private int height;

    public TextDrawable(Context context, Resources resources, String text) {
        this(context, resources, text, Color.WHITE, Paint.Align.CENTER,
            (int) (new Button(context).getTextSize() / resources.getDisplayMetrics().scaledDensity));
    }

    public TextDrawable(Context context, Resources resources, String text, int color, Paint.Align alignment, int size) {
        this.text = text;
        // text must be non-null, since its length is read here.
        int length = text.length();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(alignment);
        float scaledSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                size, resources.getDisplayMetrics());
        paint.setTextSize(scaledSize);
        // Adding 0.5 before the cast rounds the measured width to the nearest pixel.
        width = (int) (paint.measureText(text, 0, length) + 0.5f);
        // With a null argument this returns the font's recommended line spacing, used as the
        // intrinsic height.
        height = paint.getFontMetricsInt(null);
        initialize(context, null);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The baseline is shifted so the glyphs' vertical middle sits on the center. Example:
        // ascent -30 and descent 8 put the baseline 11 px below centerY. Horizontally x is the
        // center, so only center alignment centers the text.
        canvas.drawText(text, 0, text.length(), bounds.centerX(), bounds.centerY() -
                ((paint.descent() + paint.ascent()) * 0.5f), paint);
    }

    @Override
    public int getOpacity() {
        // Text leaves the space around it clear.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public void initialize(Context context, AttributeSet attributeSet) {
        Logger.d(TAG, Utilities.getIdentifier(context));
    }
}
