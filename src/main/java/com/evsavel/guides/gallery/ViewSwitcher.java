/*
 * Lays each child out at x = index × width and moves between children by scrolling the group, so
 * screen n is in view at scrollX = n × width. snapToScreen starts the Scroller towards a target
 * and records it in nextScreen. computeScroll advances the scroll each frame and, once the
 * scroller finishes, commits nextScreen to currentScreen and tells the listener if the screen
 * changed. setCurrentScreen jumps without any of that.
 */
package com.evsavel.guides.gallery;

import android.content.Context;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: children side by side, each as wide as the switcher. {@link ImageViewTouch}
 * feeds it the touches and asks it to snap; the listener hears of each new screen reached.
 */
public class ViewSwitcher extends ViewGroup {
	/**
	 * Value of nextScreen while no snap is in progress.
	 */
	private static final int INVALID_SCREEN = -1;

	/** Pixels per second a swipe needs to change screen; ImageViewTouch changes it. */
	public static int snapVelocity = 1000;

	public Scroller scroller;
	public VelocityTracker velocityTracker;
	public int touchState = 0;
	public float lastMotionX;
	public int touchSlop;
	public int maximumVelocity;
	/**
	 * Changes only when a snap finishes or through setCurrentScreen.
	 */
	public int currentScreen = 0;
	/**
	 * Target of a running snap; onLayout leaves the scroll alone while it is set.
	 */
	private int nextScreen = INVALID_SCREEN;
	private OnScreenSwitchListener onScreenSwitchListener;

	public ViewSwitcher(final Context context) {
		super(context);
		scroller = new Scroller(context);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured to exactly the switcher's size, whatever it asks for.
		final int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		final int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// A new width (first layout, rotation) keeps the current screen in view.
		if (nextScreen == INVALID_SCREEN) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, each frame scrolls and asks for another, so computeScroll keeps
		// being called until the scroll is done.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else if (nextScreen != INVALID_SCREEN) {
			final int previous = currentScreen;
			currentScreen = nextScreen;
			nextScreen = INVALID_SCREEN;
			// A snap back to the same screen does not call the listener.
			if (currentScreen != previous && onScreenSwitchListener != null) {
				onScreenSwitchListener.onScreenSwitched(currentScreen);
			}
		}
	}

	/**
	 * Jumps to the screen without animation and without telling the listener. width is the width
	 * of one screen, needed before the first layout.
	 */
	public void setCurrentScreen(final int screen, final int width) {
		// Stops a running snap and drops its target, so computeScroll cannot commit it later.
		scroller.forceFinished(true);
		nextScreen = INVALID_SCREEN;
		// Clamped to the children: with 5 children, 7 becomes 4 and -1 becomes 0; with none, the
		// result is 0.
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scrollTo(currentScreen * width, 0);
		invalidate();
	}

	/** Snaps to the screen that covers most of the view. */
	public void snapToDestination() {
		final int width = getWidth();
		if (width > 0) {
			// Example: width 1000 and scrollX 1400 give (1400 + 500) / 1000 = 1, while scrollX
			// 1600 gives 2.
			snapToScreen((getScrollX() + (width / 2)) / width);
		}
	}

	/** Scrolls to the screen; a snap still running is left to finish. */
	public void snapToScreen(final int screen) {
		if (!scroller.isFinished()) {
			// A request made during a snap is dropped, not queued.
			return;
		}
		nextScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		final int delta = nextScreen * getWidth() - getScrollX();
		// The scroll lasts 2 ms per pixel: a 500-pixel move takes 1000 ms.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
	}

	public void setOnScreenSwitchListener(final OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}
}
