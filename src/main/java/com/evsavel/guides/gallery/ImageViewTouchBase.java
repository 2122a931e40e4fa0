/*
 * The image matrix is baseMatrix, which rotates the bitmap and fits it centred in the view,
 * followed by suppMatrix, which holds the user's zoom and pan. getImageViewMatrix combines the two
 * into one reused matrix, and getScale reads suppMatrix alone, so a scale of 1 means fitted. Every
 * zoom and pan ends in center, which centres the image on an axis where it is smaller than the
 * view or else pulls its edges back to the view's edges. A bitmap set before the view has a width
 * is held until the next layout.
 */
package com.evsavel.guides.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import unnamed.RotatedBitmap;

/**
 * ImageView that shows a {@link RotatedBitmap} fitted and centred, zooms about a point (scale 1
 * is the fitted image) and pans within the image.
 */
public class ImageViewTouchBase extends ImageView {
	/**
	 * Recomputed whenever the bitmap or the view's size changes, and never holds user zoom.
	 */
	protected Matrix baseMatrix = new Matrix();
	/**
	 * The user's zoom and pan; kept when a new bitmap is set without reset.
	 */
	protected Matrix suppMatrix = new Matrix();
	/**
	 * Reused and returned by getImageViewMatrix, so a caller must not keep it across another call.
	 */
	private final Matrix displayMatrix = new Matrix();
	/**
	 * Scratch buffer for getScale.
	 */
	private final float[] matrixValues = new float[9];
	protected RotatedBitmap bitmapDisplayed;
	protected float maxZoom = 3f;
	/**
	 * Posts the frames of zoomToAnimated; removeCallbacksAndMessages(null) there clears everything
	 * pending on this handler.
	 */
	protected Handler handler = new Handler();
	private Runnable onLayoutRunnable;

	/** Set while zoomed in when a pan reaches a side of the image: the switcher may then snap. */
	protected boolean showScrollbar = false;

	public ImageViewTouchBase(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A deferred set runs first and recomputes the base matrix itself, so the size-change
		// branch is skipped on that layout.
		final Runnable r = onLayoutRunnable;
		if (r != null) {
			onLayoutRunnable = null;
			r.run();
		} else if (changed && bitmapDisplayed != null) {
			getProperBaseMatrix(bitmapDisplayed, baseMatrix);
			center(true, true);
		}
	}

	public void setImageBitmapReset(final Bitmap bitmap, final int rotation, final boolean reset) {
		setImageRotateBitmapReset(new RotatedBitmap(bitmap, rotation), reset);
	}

	/** Shows the bitmap fitted to the view; reset drops the zoom and pan. Waits for a size. */
	public void setImageRotateBitmapReset(final RotatedBitmap bitmap, final boolean reset) {
		// While the view has no width, only the latest request is kept; an earlier deferred one is
		// overwritten.
		if (getWidth() <= 0) {
			onLayoutRunnable = new Runnable() {
				public void run() {
					setImageRotateBitmapReset(bitmap, reset);
				}
			};
			return;
		}
		bitmapDisplayed = bitmap;
		setImageBitmap(bitmap.getBitmap());
		getProperBaseMatrix(bitmap, baseMatrix);
		if (reset) {
			suppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		// Subclass hook; after a reset it receives 1.
		onScaleChanged(getScale());
	}

	private void getProperBaseMatrix(final RotatedBitmap bitmap, final Matrix matrix) {
		final float viewWidth = getWidth(), viewHeight = getHeight();
		final float w = bitmap.getRotatedWidth(), h = bitmap.getRotatedHeight();
		// Example: a 1080x1920 view and a 2000x1000 rotated bitmap give min(0.54, 1.92) = 0.54, an
		// image of 1080x540 and an offset of (0, 690).
		final float scale = Math.min(viewWidth / w, viewHeight / h);
		matrix.reset();
		// Rotation comes first, so the scale and the offset work on the rotated width and height.
		matrix.postConcat(bitmap.getRotationMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
	}

	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/** The image's bounds on screen, or null without an image. */
	protected RectF getBitmapRect() {
		if (bitmapDisplayed == null || bitmapDisplayed.getBitmap() == null) {
			return null;
		}
		// Starts from the unrotated size; the rotation inside baseMatrix turns it into the rotated
		// bounds on screen.
		final RectF rect = new RectF(0, 0, bitmapDisplayed.getBitmap().getWidth(), bitmapDisplayed.getBitmap().getHeight());
		getImageViewMatrix().mapRect(rect);
		return rect;
	}

	public float getScale() {
		suppMatrix.getValues(matrixValues);
		// Only the x scale is read; every zoom here posts equal x and y factors, and the rotation
		// lives in baseMatrix, not suppMatrix.
		return matrixValues[Matrix.MSCALE_X];
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	protected void onScaleChanged(final float scale) {
	}

	/** Centres the image on an axis where it is smaller than the view, else closes any gap at its edges. */
	protected void center(final boolean horizontal, final boolean vertical) {
		final RectF rect = getBitmapRect();
		if (rect == null) {
			return;
		}
		float deltaX = 0, deltaY = 0;
		if (vertical) {
			deltaY = centerDelta(rect.top, rect.bottom, getHeight());
		}
		if (horizontal) {
			deltaX = centerDelta(rect.left, rect.right, getWidth());
		}
		suppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	private static float centerDelta(final float start, final float end, final int size) {
		if (end - start < size) {
			// Example: an image from 100 to 700 in a 1000-pixel view is 600 wide, so delta = (1000
			// - 600) / 2 - 100 = 100 and it moves to 200..800.
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	/** Zooms at once about the point, up to getMaxZoom(). */
	public void zoomTo(float scale, final float centerX, final float centerY) {
		// Only an upper bound is applied; a scale below 1 is used as given.
		scale = Math.min(scale, getMaxZoom());
		// The factor is relative to the current scale: going from 2 to 3 posts 1.5.
		final float delta = scale / getScale();
		suppMatrix.postScale(delta, delta, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
		onScaleChanged(getScale());
	}

	/** Zooms about the point over durationMs. */
	public void zoomToAnimated(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		final long start = SystemClock.uptimeMillis();
		// Cancels any running animation, along with anything else pending on this handler.
		handler.removeCallbacksAndMessages(null);
		handler.post(new Runnable() {
			public void run() {
				// t rises linearly from 0 to 1 as time passes.
				final float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
				zoomTo(oldScale + (scale - oldScale) * t, centerX, centerY);
				if (t < 1f) {
					// Reposts roughly every 16 ms until t reaches 1, when the last step lands
					// exactly on the target scale.
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/** Zooms about the view's centre over durationMs. */
	public void animateZoomTo(final float scale, final float durationMs) {
		zoomToAnimated(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	/** Moves the image, kept within its edges. */
	protected void panBy(final float dx, final float dy) {
		suppMatrix.postTranslate(dx, dy);
		center(true, true);
		final RectF rect = getBitmapRect();
		// Tested after clamping, with 1 pixel of tolerance: the flag is set when a pan to the
		// right finds the left edge at the view's left, or a pan to the left finds the right edge
		// at the view's right.
		showScrollbar = rect != null && ((dx > 0 && rect.left > -1) || (dx < 0 && rect.right < getWidth() + 1));
	}
}
