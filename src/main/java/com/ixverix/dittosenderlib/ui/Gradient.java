/*
 * Paints a linear two-color gradient rectangle over whatever the ImageDrawable base draws. The
 * base constructor calls onInitialize, which reads colors, offsets, alpha, angle and placement
 * ratios from the Gradient styleable attributes. onDraw then turns those fractions of the view
 * size into a rectangle, builds the shader once, rotates it about the view center and fills the
 * rectangle. Without an AttributeSet the paint and matrix stay null, so nothing is drawn.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.ixverix.dittosenderlib.R;

public class Gradient extends ImageDrawable {
    /**
     * Start and end colors, matched index for index with offsets when the shader is built.
     */
    private int[] colors;
    private float[] offsets;
    /**
     * Opacity from 0 to 1, scaled to 0 to 255 when drawn.
     */
    private float alpha;
    private float angle;
    private float widthRatio;
    private float heightRatio;
    /**
     * x and y place the rectangle's top-left corner as fractions of the view width and height.
     */
    private float x;
    private float y;
    /**
     * Built on the first draw and then reused.
     */
    private Shader gradient;
    private Matrix rotateMatrix;
    private Paint gradientPaint;

    public Gradient(Context context) {
        super(context);
    }

    public Gradient(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public Gradient(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onInitialize(Context context, AttributeSet attributeSet) {
        super.onInitialize(context, attributeSet);
        // This runs inside the base constructor, so these assignments stand; a field initializer
        // in this class would later overwrite them.
        colors = null;
        offsets = null;
        gradient = null;
        rotateMatrix = null;
        gradientPaint = null;

        // Views made in code get no attributes and keep the null fields that make onDraw return
        // early.
        if (attributeSet == null) {
            return;
        }

        gradientPaint = new Paint();
        rotateMatrix = new Matrix();

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.Gradient);
        colors = new int[]{
            typedArray.getColor(R.styleable.Gradient_startColor, Color.TRANSPARENT),
            typedArray.getColor(R.styleable.Gradient_endColor, Color.TRANSPARENT)
        };
        offsets = new float[]{
            typedArray.getFloat(R.styleable.Gradient_startOffset, 0.f),
            typedArray.getFloat(R.styleable.Gradient_endOffset, 1.f)
        };
        alpha = typedArray.getFloat(R.styleable.Gradient_alpha, 1.f);
        angle = typedArray.getFloat(R.styleable.Gradient_angle, 0.f);
        widthRatio = typedArray.getFloat(R.styleable.Gradient_widthRatio, 1.f);
        heightRatio = typedArray.getFloat(R.styleable.Gradient_heightRatio, 1.f);
        x = typedArray.getFloat(R.styleable.Gradient_x, 0.f);
        y = typedArray.getFloat(R.styleable.Gradient_y, 0.f);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (rotateMatrix == null || gradientPaint == null || colors == null || offsets == null) {
            return;
        }

        float width = getWidth();
        float height = getHeight();
        // Example: a 200 by 100 view with x 0.25, y 0, widthRatio 0.5 and heightRatio 1 gives a
        // rectangle from (50, 0) to (150, 100), and the gradient runs along its diagonal.
        float startX = width * x;
        float startY = height * y;
        float endX = startX + width * widthRatio;
        float endY = startY + height * heightRatio;

        // The shader's points are fixed when it is created, so after a size change the shader
        // keeps the first draw's start and end points while the rectangle follows the new size.
        if (gradient == null) {
            gradient = new LinearGradient(startX, startY, endX, endY, colors, offsets, Shader.TileMode.CLAMP);
        }

        // The angle is in degrees and pivots on the view center, not on the rectangle center.
        rotateMatrix.setRotate(angle, width * .5f, height * .5f);

        gradient.setLocalMatrix(rotateMatrix);
        gradientPaint.setShader(gradient);
        // Example: alpha 0.5 gives (int) (0.5 * 255) = 127.
        gradientPaint.setAlpha((int) (alpha * 0xFF));
        canvas.drawRect(startX, startY, endX, endY, gradientPaint);
    }
}
