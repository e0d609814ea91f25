package com.ixverix.javautilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ImageDrawable extends AppCompatImageView implements Application.ActivityLifecycleCallbacks
{
	private final static String TAG = "SQ-ImgDraw";

	private Activity activity;
	private Context context;

	private int color;
	private Bitmap image;
	private Drawable original;
	private ReentrantLock imageLock;
	private SquirrelsColorFilter drawableColorFilter;

	private ImageDrawable that;
	private static HashMap<Integer, HashMap<Integer, Bitmap>> conversions;

	public ImageDrawable(Context context)
	{
		super(context);
		doInitialize(context, null);
	}

	public ImageDrawable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		doInitialize(context, attrs);
	}

	public ImageDrawable(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		doInitialize(context, attrs);
	}

	private void doInitialize(Context context, AttributeSet attrs)
	{
		// Talk to yourself...
		that = this;
		// Make sure we're initialized
		image = null;
		// Guards the current image bitmap across threads
		imageLock = new ReentrantLock();
		// Keep the source drawable for later conversions
		original = super.getDrawable();
		// No color filter until one is set
		drawableColorFilter = null;
		// Save the color we're going to be
		color = ContextCompat.getColor(context, android.R.color.transparent);

		// Each instance registers with the application context, so the application keeps a
		// reference to this view until the activity it was made in is destroyed.
		this.context = context;
		// A view made in an activity that is already resumed gets no resume callback for it.
		if (context instanceof Activity) {
			activity = (Activity) context;
		}

		((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Converts the current drawable to the pre-set filter
	 *
	 * @return true if the drawable was converted
	 */
	public boolean convertDrawable()
	{
		// Don't do anything if we don't have a filter...
		if (drawableColorFilter == null) {
			Log.w(TAG, "Null color filter at drawable conversion...");
			return false;
		}

		// Cache this
		Integer view = (getTag() instanceof Integer)? (Integer)getTag() : null;
		// Cached bitmaps are keyed by an Integer tag, then by color, in a static map shared by all
		// instances, so views with equal tags share results. Views without an Integer tag neither
		// read nor fill the cache.
		int newColor = drawableColorFilter.getColor();
		// setImageBitmap goes through setImageDrawable, which would make the result the original.
		Drawable source = original;

		// Make sure that we aren't going to be adding a new identical filter
		if (color == newColor) {
			// Repeating the current color returns false, which setDrawableColorFilter logs as a
			// failure.
			return false;
		}

		// Static initialization
		if (conversions == null) {
			conversions = new HashMap<>();
		}

		// Simple cache check
		if ((view != null) && conversions.containsKey(view)) {
			HashMap<Integer, Bitmap> conversion = conversions.get(view);
			if ((conversion != null) && conversion.containsKey(newColor)) {
				Bitmap cached = conversion.get(newColor);
				if (cached != null) {
					color = newColor;
					setImageBitmap(cached);
					original = source;
					return true;
				}
			}
		}

		Log.v(TAG, "Old color: " + SquirrelsColorFilter.getIntegerArrayString(SquirrelsColorFilter.getColorComponents(color)));

		// Get the original image
		Bitmap rawBitmap = SquirrelsColorFilter.rasterize(original);
		if (rawBitmap == null) {
			return false;
		}

		// Crop the raster
		rawBitmap = SquirrelsColorFilter.crop(rawBitmap);
		if (rawBitmap == null) {
			return false;
		}

		// Apply the filter's matrix
		Bitmap done = SquirrelsColorFilter.colorize(rawBitmap, drawableColorFilter.getColorMatrix());
		if (done == null) {
			return false;
		}

		// Resize the done bitmap
		if ((done.getWidth() > getMaxWidth() || done.getHeight() > getMaxHeight())) {
			// The tighter of the two bounds decides, keeping the aspect ratio; with a 200x200
			// maximum, 400x100 becomes 200x50.
			double ratio = Math.min((double)getMaxWidth() / done.getWidth(), (double)getMaxHeight() / done.getHeight());
			int newWidth = (int)(done.getWidth() * ratio);
			int newHeight = (int)(done.getHeight() * ratio);
			// Truncating to int can yield zero, and createScaledBitmap rejects a zero width or
			// height.
			if (newWidth > 0 && newHeight > 0) {
				Log.d(TAG, "Scale " + done.getWidth() + "x" + done.getHeight() + " -> " + newWidth +"x" + newHeight);
				done = Bitmap.createScaledBitmap(done, newWidth, newHeight, true);
			}
		}
		// This runs on the possibly downscaled result; with a 64x64 minimum, 32x16 grows to 64x32.
		if ((done.getWidth() < getMinimumWidth() || done.getHeight() < getMinimumHeight())) {
			double ratio = (double)Math.max(getMinimumWidth(), getMinimumHeight()) / Math.max(done.getWidth(), done.getHeight());
			int newWidth = (int)(done.getWidth() * ratio);
			int newHeight = (int)(done.getHeight() * ratio);
			if (newWidth > 0 && newHeight > 0) {
				Log.d(TAG, "Scale " + done.getWidth() + "x" + done.getHeight() + " -> " + newWidth +"x" + newHeight);
				done = Bitmap.createScaledBitmap(done, newWidth, newHeight, true);
			}
		}

		// Save the filter's color
		color = newColor;

		// Set the bitmap
		setImageBitmap(done);
		original = source;

		Log.v(TAG, "New color: " + SquirrelsColorFilter.getIntegerArrayString(SquirrelsColorFilter.getColorComponents(color)));

		if (view == null) {
			return true;
		} else if (conversions.containsKey(view)) {
			HashMap<Integer, Bitmap> conversion = conversions.get(view);
			conversion = ((conversion == null) ? new HashMap<Integer, Bitmap>() : conversion);
			// The cached bitmap is the same instance now shown, and a cache hit shows it again.
			conversion.put(newColor, done);
			conversions.put(view, conversion);
		} else {
			HashMap<Integer, Bitmap> conversion = new HashMap<>();
			conversion.put(newColor, done);
			conversions.put(view, conversion);
		}

		return true;
	}

	public void setDrawableColorFilter(SquirrelsColorFilter colorFilter)
	{
		Log.i(TAG, getIdentifier(this) + ": " + getIdentifier(drawableColorFilter) + " -> " + getIdentifier(colorFilter));

		drawableColorFilter = colorFilter;
		if(!convertDrawable())
			Log.e(TAG, "Drawable conversion failure!");
	}
	public SquirrelsColorFilter getDrawableColorFilter()
	{
		return drawableColorFilter;
	}

	public int getColor()
	{
		return color;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		// A null bitmap clears image, so dim has nothing to copy, but the view keeps showing its
		// previous picture.
		if (bitmap == null) {
			Log.w(TAG, "Null image at set...");
			imageLock.lock();
			try {
				image = null;
			} finally {
				imageLock.unlock();
			}
			return;
		}

		super.setImageBitmap(bitmap);
		imageLock.lock();
		try {
			// The view is updated before image is stored under the lock.
			image = bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			imageLock.unlock();
		}
	}

	/**
	 * Grayscales a copy of the current image on a background thread
	 * and shows it on the UI thread of the last resumed activity
	 * Nothing is shown if the image changed in the meantime
	 */
	public void dim()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap toGray = null, reference = null;
				imageLock.lock();
				try {
					if (image != null) {
						// The copy keeps grayscaling off the shown bitmap and lets the slow work
						// run without holding the lock.
						toGray = image.copy(image.getConfig(), true);
						// Identity, not content, is compared afterwards.
						reference = image;
					} else {
						toGray = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					imageLock.unlock();
				}

				// toGray is null when there was no image.
				if (!SquirrelsColorFilter.grayscale(getContext(), toGray)) {
					Log.w(TAG, "Null image at dim...");
					return;
				}

				boolean swapped = false;
				imageLock.lock();
				try {
					// Make sure the image wasn't swapped in the meantime
					swapped = (image != reference);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					imageLock.unlock();
				}

				if (swapped) {
					Log.w(TAG, "Image swap at dim...");
					return;
				} else if (!runOnUiThread(new Dimmer(that, toGray))) {
					Log.w(TAG, "Null activity at dim...");
				}
			}
		}).start();
	}

	private class Dimmer implements Runnable
	{
		private ImageDrawable owner;
		private Bitmap image;

		public Dimmer(ImageDrawable owner, Bitmap image)
		{
			this.owner = owner;
			this.image = image;
		}

		@Override
		public void run()
		{
			if(this.owner == null) return;
			this.owner.setImageBitmap(image);
		}

		public ImageDrawable getOwner()
		{
			return owner;
		}
	}

	@Override
	public String toString()
	{
		if (getTag() != null && getTag() instanceof Integer) {
			// Treats the tag as a resource id.
			try {
				return getResources().getResourceName((Integer) getTag());
			} catch (Resources.NotFoundException e) {
				// A number that names no resource is shown the default way below.
			}
		}
		return super.toString();
	}

	@Override
	public void setImageDrawable(@Nullable Drawable drawable)
	{
		super.setImageDrawable(drawable);
		// Keeps the drawable that later conversions rasterize.
		original = drawable;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{

	}

	@Override
	public void onActivityStarted(Activity activity)
	{

	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		// This is the last resumed activity of the whole application, not necessarily the one
		// holding this view.
		this.activity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{

	}

	@Override
	public void onActivityStopped(Activity activity)
	{

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		// The view goes with the activity it was made in, so the application lets go of it.
		if (activity == this.context) {
			((Application)context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
		}
	}

	private boolean runOnUiThread(Runnable action)
	{
		// False when no activity has been resumed yet or posting threw.
		boolean res = false;
		try {
			if (activity != null) {
				activity.runOnUiThread(action);
				res = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	private static String getIdentifier(@Nullable Object object)
	{
		if (object == null) {
			return "<NULL>";
		} else if (object instanceof Enum) {
			return "<\"" + ((Enum)object).name() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>";
		}
		return "<\"" + object.toString() + "\" | \"" + object.getClass().getName() + "\" (#0x" + Integer.toHexString(object.hashCode()) + ")>";
	}
}
