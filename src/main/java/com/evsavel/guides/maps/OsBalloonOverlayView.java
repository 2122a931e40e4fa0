/*
 * Builds a balloon for an osmdroid OverlayItem: the constructor inflates the balloon layout into
 * an inner LinearLayout, keeps its title and snippet views and close image, and adds that layout
 * to this frame. setData then fills the two text views from an item and makes the inner layout
 * visible again, so a balloon closed with its image reappears when it gets new data.
 */
package com.evsavel.guides.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guides.evsavel.menorca.R;

import org.osmdroid.views.overlay.OverlayItem;

/**
 * Balloon for an OverlayItem, built from R.layout.balloon_overlay; its close image hides only the
 * inner layout.
 */
public class OsBalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	
	private LinearLayout layout;
	private TextView titleView;
	private TextView snippetView;
	
	
	public void setData( Item item ) {
		layout.setVisibility(VISIBLE);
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

	public OsBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);

		// Padding is in pixels: 10 on each side and balloonBottomOffset below, which raises the
		// content that far from the frame's bottom edge.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a root given, inflate attaches the views to layout and returns layout, so the
		// lookups below search inside it.
		View v = inflater.inflate(R.layout.balloon_overlay, layout);
		titleView = (TextView) v.findViewById(R.id.balloon_item_title);
		snippetView = (TextView) v.findViewById(R.id.balloon_item_snippet);
		ImageView img = (ImageView)v.findViewById(R.id.close_img_button);
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layout.setVisibility(GONE);
			}
			
		});

		FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}


}
