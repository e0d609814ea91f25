/*
 * Image view that can recolor its drawable through a DittoColorFilter and turn its bitmap gray
 * without blocking the UI thread. setDrawableColorFilter triggers convertDrawable, which
 * rasterizes the kept original drawable, applies the filter's color matrix and shows the result.
 * Results are cached per view tag and color in a map shared by every instance. setImageBitmap
 * records the shown bitmap under a lock, so dim can copy it, gray the copy through Ditto's run and
 * post it back with runOnUiThread, skipping the post if the image changed meanwhile.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.Ownable;
import com.ixverix.dittosenderlib.Utilities;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ImageDrawable extends AppCompatImageView implements DittoView {
    private static final String TAG = "DT-ImgDraw";
    /**
     * The outer key is the view tag and the inner key is the filter color. The map is static, so
     * views with the same tag share results.
     */
    private static HashMap<Integer, HashMap<Integer, Bitmap>> conversions;
    /**
     * Outer instance reference for the anonymous runnable in dim.
     */
    private ImageDrawable that;
    /**
     * Last bitmap passed to setImageBitmap, guarded by imageLock because dim reads it outside the
     * UI thread.
     */
    private Bitmap image;
    private ReentrantLock imageLock;
    /**
     * Source that conversion rasterizes, so each color is applied to the uncolored drawable rather
     * than to an earlier result.
     */
    private Drawable original;
    private DittoColorFilter drawableColorFilter;
    /**
     * Color last applied. It starts transparent, so a filter whose color is transparent converts
     * nothing.
     */
    private int color;

    public ImageDrawable(Context context) {
        super(context);
        initialize(context, null);
    }

    public ImageDrawable(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(context, attributeSet);
    }

    public ImageDrawable(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize(context, attributeSet);
    }

    @Override
    public void initialize(Context context, AttributeSet attributeSet) {
        that = this;
        image = null;
        imageLock = new ReentrantLock();
        // Picks up any drawable the super constructor set from XML attributes; later
        // setImageDrawable calls replace it.
        original = getDrawable();
        drawableColorFilter = null;
        color = ContextCompat.getColor(context, android.R.color.transparent);
        // Hook for subclasses. It runs inside this constructor, before the subclass's own
        // constructor body.
        onInitialize(context, attributeSet);
    }

    protected void onInitialize(Context context, AttributeSet attributeSet) {};

    /**
     * Returns true only when the shown image was replaced.
     */
    public boolean convertDrawable() {
        if (drawableColorFilter == null) {
            return false;
        }
        // The tag must be an Integer or null; any other type throws ClassCastException. Untagged
        // views have no key, so they neither read nor fill the cache.
        Integer key = (Integer) getTag();
        // setImageBitmap goes through setImageDrawable, which would make the result the original.
        Drawable source = original;
        int color = drawableColorFilter.getColor();
        // The color matches the one last applied, so there is nothing to do and the call reports
        // false.
        if (this.color == color) {
            return false;
        }
        if (conversions == null) {
            conversions = new HashMap<>();
        }
        // Example: two views tagged 7 convert to the same color; the first rasterizes and stores
        // conversions[7][color], and the second shows that bitmap directly.
        if (key != null && conversions.containsKey(key)) {
            HashMap<Integer, Bitmap> conversion = conversions.get(key);
            if (conversion != null && conversion.containsKey(color)) {
                this.color = color;
                Bitmap result = conversion.get(color);
                // A null cached value falls through to a fresh conversion, with this.color already
                // updated by then.
                if (result != null) {
                    setImageBitmap(result);
                    original = source;
                    return true;
                }
            }
        }
        Logger.v(TAG, "Old color: " + Utilities.getIntegerArrayString(Utilities.getColorComponents(this.color)));
        Bitmap converted = Utilities.colorize(Utilities.rasterize(original), drawableColorFilter.getColorMatrix());
        this.color = color;
        setImageBitmap(converted);
        original = source;
        Logger.v(TAG, "New color: " + Utilities.getIntegerArrayString(Utilities.getColorComponents(this.color)));
        if (key == null) {
            return true;
        }
        // Adds to the tag's existing inner map, so other colors cached for that tag stay.
        HashMap<Integer, Bitmap> conversion = conversions.containsKey(key) ? conversions.get(key) : null;
        if (conversion == null) {
            conversion = new HashMap<>();
        }
        conversion.put(color, converted);
        conversions.put(key, conversion);
        return true;
    }

    public boolean setDrawableColorFilter(DittoColorFilter drawableColorFilter) {
        this.drawableColorFilter = drawableColorFilter;
        return convertDrawable();
    }

    public DittoColorFilter getDrawableColorFilter() {
        return drawableColorFilter;
    }

    public int getColor() {
        return color;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap only clears image; the view keeps showing what it had, and dim then has
        // nothing to copy.
        if (bitmap == null) {
            Logger.w(TAG, "Null image at set...");
            image = null;
            return;
        }
        super.setImageBitmap(bitmap);
        imageLock.lock();
        try {
            image = bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            imageLock.unlock();
        }
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // Any drawable set directly becomes the new conversion source. color is not reset, so the
        // same filter color will not reconvert it.
        original = drawable;
    }

    public void dim() {
        Ditto.getInstance().run(new Runnable() {
            @Override
            public void run() {
                Bitmap toGray = null;
                Bitmap thisImage = null;
                imageLock.lock();
                try {
                    if (image != null) {
                        // Copies under the lock so grayscale works on its own mutable bitmap while
                        // setImageBitmap may run.
                        toGray = image.copy(image.getConfig(), true);
                        thisImage = image;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    imageLock.unlock();
                }

                // Runs outside the lock so a slow conversion does not block setImageBitmap. A
                // false result, which the log treats as a missing image, ends the task.
                if (!Utilities.grayscale(getContext(), toGray)) {
                    Logger.w(TAG, "Null image at dim...");
                    return;
                }

                boolean swapped = false;
                imageLock.lock();
                try {
                    // Compares references: a newer bitmap set during grayscale makes this result
                    // stale.
                    swapped = image != thisImage;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    imageLock.unlock();
                }

                if (swapped) {
                    Logger.w(TAG, "Image swap at dim...");
                    return;
                }

                // View changes must happen on the UI thread, hence the post.
                Ditto.getInstance().getDittoActivity().runOnUiThread(new Dimmer(that, toGray));
            }
        });
    }

    /**
     * Posted runnable that shows the gray bitmap on its owner. setImageBitmap makes the gray copy
     * the new image, so a later dim grays that copy.
     */
    private class Dimmer implements Runnable, Ownable<ImageDrawable> {
        private ImageDrawable owner;
        private Bitmap image;
        public Dimmer(ImageDrawable owner, Bitmap grayscale) {
            this.owner = owner;
            image = grayscale;
        }

        @Override
        public void run() {
            if (owner == null) {
                return;
            }
            owner.setImageBitmap(image);
        }

        @Override
        public ImageDrawable getOwner() {
            return owner;
        }
    }
}
