/*
 * Zoomable image view that also drives the ViewSwitcher three parents above it, sharing that
 * switcher's velocity tracker, touch state, last X position and static snap velocity. Each touch
 * event first drags or snaps the switcher, then goes to the pinch detector and, while no pinch
 * runs, to the gesture detector, which zooms on double tap and pans when zoomed in. The scrolling
 * flag links the two halves: a pinch or pan sets it so the switcher stays still, and each finger
 * lift clears it.
 */
package com.evsavel.guides.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import unnamed.RotatedBitmap;

/**
 * Image view that zooms with pinch and double tap gestures, pans the image while it is
 * zoomed in and passes horizontal swipes on to the enclosing {@link ViewSwitcher}.
 * <p/>
 * Actual scaling is implemented in {@link ImageViewTouchBase}
 */
public class ImageViewTouch extends ImageViewTouchBase {
	public float currentScale;
	public ScaleGestureDetector scaleDetector;
	public GestureDetector gestureDetector;
	public GestureListener gestureListener;
	public ScaleListener scaleListener;
	/**
	 * 1 while double taps step inwards, -1 once the next tap returns to 1x.
	 */
	public int zoomDirection;
	public float zoomStep;

	public ImageViewTouch(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public int touchSlop;

	@Override
	protected void init() {
		super.init();

		touchSlop = ViewConfiguration.getTouchSlop();
		gestureListener = new GestureListener();
		scaleListener = new ScaleListener();
		scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
		gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
		currentScale = 1.0F;
		zoomDirection = 1;
	}

	@Override
	public void setImageRotateBitmapReset(final RotatedBitmap bitmap, final boolean reset) {
		super.setImageRotateBitmapReset(bitmap, reset);
		// With a maximum zoom of 3, each double tap adds 1.
		zoomStep = getMaxZoom() / 3;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
        // The view must sit three levels inside a ViewSwitcher, or this cast fails.
        final ViewSwitcher scroll = (ViewSwitcher) getParent().getParent().getParent();

		if (scroll.velocityTracker == null) {
			scroll.velocityTracker = VelocityTracker.obtain();
		}
		scroll.velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();

		switch (action) {
			case MotionEvent.ACTION_DOWN: {

				if (!scroll.scroller.isFinished()) {
					// An unfinished scroll is left running
				}

				// Begin a scroll.
				scroll.lastMotionX = x;
				scroll.touchState = !scroll.scroller.isFinished() ? 1 : 0;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				final int xdiff = (int) Math.abs(x - scroll.lastMotionX);
				// Only movement beyond the switcher's slop turns the touch into a drag, and
				// touchState then stays 1 until up or cancel.
				final boolean xMoved = xdiff > scroll.touchSlop;
				if (xMoved) {
					scroll.touchState = 1;
				}

				if (scroll.touchState == 1 && !scrolling) {
					// Follow the finger, then remember the position of the motion event
					scroll.scrollBy((int) (scroll.lastMotionX - x), 0);
					scroll.lastMotionX = x;
				}
				break;

			}

			case MotionEvent.ACTION_CANCEL: {
				scroll.touchState = 0;
				break;
			}

			case MotionEvent.ACTION_UP:

				// && binds tighter than ||, so a set showScrollbar snaps even during a zoom
				// gesture.
				if (scroll.touchState == 1 && !scrolling || showScrollbar) {
					final VelocityTracker velocityTracker = scroll.velocityTracker;
					velocityTracker.computeCurrentVelocity(1000, scroll.maximumVelocity);

					final int initialXVelocity = (int) velocityTracker.getXVelocity();

					// A positive velocity is a swipe to the right and shows the previous screen;
					// at either end, or below snapVelocity, snapToDestination decides.
					if ((Math.abs(initialXVelocity) > ViewSwitcher.snapVelocity)) {
						if (initialXVelocity > 0 && scroll.currentScreen > 0) {
							scroll.snapToScreen(scroll.currentScreen - 1);
						} else if (initialXVelocity < 0 && scroll.currentScreen < scroll.getChildCount() - 1) {
							scroll.snapToScreen(scroll.currentScreen + 1);
						} else {
							scroll.snapToDestination();
						}

					} else {
						scroll.snapToDestination();
					}

					if (scroll.velocityTracker != null) {
						scroll.velocityTracker.recycle();
						scroll.velocityTracker = null;
					}
				}

				scroll.touchState = 0;
				scrolling = false;
				break;
		}

		scaleDetector.onTouchEvent(event);

		// Skipping the gesture detector during a pinch keeps the two-finger motion from being read
		// as a pan or double tap.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP: {
				// A pinch can leave the image as small as 0.9, so lifting the finger returns it to
				// 1.
				if (getScale() < 1f) {
					animateZoomTo(1f, 50);
				}
				break;
			}
		}

		return true;
	}

	Boolean scrolling = false;

	@Override
	protected void onScaleChanged(final float scale) {
		super.onScaleChanged(scale);

		// During a pinch the listener owns currentScale, so the base class's updates must not
		// overwrite the running value.
		if (!scaleDetector.isInProgress()) {
			currentScale = scale;
		}
	}

	/**
	 * With max 3 and zoomStep 1: scale 1 gives 2; scale 2 gives 3 and flips direction; the next
	 * tap gives 1.
	 */
	protected float nextZoom(final float scale, final float max) {
		if (zoomDirection == 1) {
			if (scale + (zoomStep * 2) <= max) {
				return scale + zoomStep;
			} else {
				zoomDirection = -1;
				return max;
			}
		} else {
			zoomDirection = 1;
			return 1f;
		}
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(final ScaleGestureDetector detector) {
            scrolling = true;

			final float span = detector.getCurrentSpan() - detector.getPreviousSpan();
			// Factors compound through currentScale, so 2 times 1.1 gives 2.2, clamped to 0.9 up
			// to the maximum zoom.
			final float targetScale = currentScale * detector.getScaleFactor();

			final float newScale = Math.min(getMaxZoom(), Math.max(targetScale, 0.9F));

			zoomTo(newScale, detector.getFocusX(), detector.getFocusY());

			currentScale = Math.min(getMaxZoom(), Math.max(newScale, 0.9F));
			zoomDirection = 1;
			invalidate();
			return true;
		}
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(final MotionEvent e) {

			final float scale = getScale();

			final float targetScale = nextZoom(scale, getMaxZoom());
			final float newScale = Math.min(getMaxZoom(), Math.max(targetScale, 0.9F));

			currentScale = newScale;
			zoomToAnimated(newScale, e.getX(), e.getY(), 200);

			invalidate();
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
			if (getScale() > 1f) {
				// While zoomed in, a swipe needs more speed to change screens, so slow drags pan
				// the image.
				ViewSwitcher.snapVelocity = 1000;
                scrolling = true;

                if (e1 == null || e2 == null) {
					return false;
				}

				if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
					return false;
				}

				if (scaleDetector.isInProgress()) {
					return false;
				}

				if (getScale() == 1f) {
					return false;
				}

				// The distances are old minus new positions, so negating them moves the image with
				// the finger.
				panBy(-distanceX, -distanceY);
				invalidate();
			} else {
                scrolling = false;
                showScrollbar = false;
				ViewSwitcher.snapVelocity = 150;
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // The fling is reported after this lift's snap check has run, so the value governs the
            // next swipe.
            ViewSwitcher.snapVelocity = 200;

            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
