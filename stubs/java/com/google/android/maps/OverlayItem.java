/*
 * Both getters always return null, unlike Google Maps v1's OverlayItem, which returns the title
 * and snippet given to its constructor.
 */
package com.google.android.maps;

/**
 * Stand-in for Google Maps v1's OverlayItem (the Google APIs add-on, not served): the two members
 * BalloonOverlayView calls.
 */
public class OverlayItem {

	public String getTitle() {
		return null;
	}

	public String getSnippet() {
		return null;
	}
}
