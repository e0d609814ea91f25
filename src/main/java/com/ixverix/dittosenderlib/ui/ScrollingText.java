/*
 * Text view that scrolls its text upward from below the view to above it, and loops. startScroll
 * begins one view height below, resumeScroll starts a new Scroller from the saved position, and
 * pauseScroll saves the current offset and stops. computeScroll restarts from the bottom whenever
 * a running scroll finishes. The view stays invisible until the first scroll starts.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.ixverix.dittosenderlib.Constants;

public class ScrollingText extends AppCompatTextView implements DittoView {
    private Scroller scroller;
    /**
     * Vertical scroll offset where the next resume begins; a negative value puts the text below
     * the top edge.
     */
    private int position;
    private boolean isPaused;

    public ScrollingText(Context context) {
        // initialize runs again after each chained constructor. It only resets fields and
        // visibility, so repeats leave the same state.
        this(context, null);
        initialize(context, null);
    }

    public ScrollingText(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
        initialize(context, attributeSet);
    }

    public ScrollingText(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize(context, attributeSet);
    }

    public void startScroll() {
        // Starts with the text one view height below its resting place, just out of view.
        position = -getHeight();
        isPaused = true;
        resumeScroll();
    }

    public void resumeScroll() {
        if (!isPaused) {
            return;
        }
        // A fresh Scroller each time; setScroller lets TextView's own computeScroll apply its
        // offsets.
        scroller = new Scroller(getContext(), new LinearInterpolator());
        setScroller(scroller);
        // Duration is the full per-line time even on resume, so a resumed scroll covers the
        // shorter remainder more slowly.
        int duration = Constants.SCROLL_DURATION_PER_LINE * Math.max(getLineCount(), 1);
        int length = calculateScrollLength();
        // Ends at offset length minus height, which is the text height, where the text has just
        // left the top. Example: height 100 and 120 px of text give length 220; from -100 the
        // scroll moves 220 to 120, and after a pause at 20 it moves 100 to 120.
        scroller.startScroll(0, position, 0, length - (getHeight() + position), duration);
        isPaused = false;
        setVisibility(VISIBLE);
        // Draws again, so the scroll goes on even when the view was already visible.
        invalidate();
    }

    public void pauseScroll() {
        if (scroller == null) {
            return;
        }
        if (isPaused) {
            return;
        }
        isPaused = true;
        // Saved before the abort, since abortAnimation jumps to the final position.
        position = scroller.getCurrY();
        scroller.abortAnimation();
    }

    public boolean getIsPaused() {
        return isPaused;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        if (scroller == null) {
            return;
        }

        // A finished, unpaused scroll loops from the bottom; a paused one stays put.
        if (scroller.isFinished() && !isPaused) {
            startScroll();
        }
    }

    @Override
    public void initialize(Context context, AttributeSet attributeSet) {
        scroller = null;
        position= 0;
        isPaused = true;
        setVisibility(INVISIBLE);
    }

    /**
     * Scroll distance is the text height plus one view height.
     */
    private int calculateScrollLength() {
        TextPaint textPaint = getPaint();
        Rect bounds = new Rect();
        CharSequence text = getText();

        int textLength = text.length();
        char[] textArray = new char[textLength];
        TextUtils.getChars(text, 0, textLength, textArray, 0);

        textPaint.getTextBounds(textArray, 0, textLength, bounds);
        // The bounds cover one line, so wrapped text is measured by its lines.
        return Math.max(bounds.height(), getLineCount() * getLineHeight()) + getHeight();
    }
}
