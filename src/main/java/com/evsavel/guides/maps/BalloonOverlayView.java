/*
 * Balloon view for an OverlayItem from the com.google.android.maps API: setData shows the inner
 * layout and puts the item's title and snippet into their text views.
 */
package com.evsavel.guides.maps;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	
	private LinearLayout layout;
	@SuppressWarnings("unused")
	private TextView titleView;
	@SuppressWarnings("unused")
	private TextView snippetView;
	
	
	public void setData( Item item ) {
		layout.setVisibility(VISIBLE);
		// A null text hides its view with GONE, so it takes no room in the balloon.
		if( item.getTitle() != null ) {
			titleView.setVisibility(VISIBLE);
			titleView.setText(item.getTitle());
		} else {
			titleView.setVisibility(GONE);
		}
		if( item.getSnippet() != null ) {
			snippetView.setVisibility(VISIBLE);
			snippetView.setText(item.getSnippet());
		} else {
			snippetView.setVisibility(GONE);
		}
	}

	protected BalloonOverlayView() {
		super(null);
	}
	


}
