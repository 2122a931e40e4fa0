/*
 * A Gallery whose three constructors pass their arguments straight to the matching Gallery
 * constructors, and whose fling handler reports every fling as unhandled, so the base gallery's
 * own fling scrolling never runs.
 */
package com.evsavel.guides.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that ignores fling gestures.
 */
public class ImageGallery extends Gallery {
	public ImageGallery(final Context context) {
		super(context);
	}

	public ImageGallery(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageGallery(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Flings are not handled by the gallery.
	 */
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		return false;
	}
}
