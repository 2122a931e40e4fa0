package unnamed;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.evsavel.guides.maps.OsBalloonOverlayView;

import org.osmdroid.api.IMapView;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A base class for an overlay that shows a balloon over the map view.
 */
public abstract class BalloonOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private OsBalloonOverlayView<Item> balloon;
	private MapView mapView;
	
	/**
	 * Hide the ballon view
	 */
	public void hideBalloon() {
		// Does nothing while no balloon view exists.
		if (balloon != null) {
			balloon.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the balloon of the item at index above its marker, creating it on the first tap.
	 */
	@Override
	public boolean onTap(final int index) {
		final Item item = getItem(index);
		if (balloon == null) {
			balloon = new OsBalloonOverlayView<Item>(mapView.getContext(), mDefaultMarker.getIntrinsicHeight());
		}
		balloon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});
		balloon.setData(item);
		mapView.removeView(balloon);
		mapView.addView(balloon, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0, 0));
		balloon.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Called on a tap on the open balloon of the item at index.
	 */
	protected void onBalloonTap(int index, Item item) {
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView map) {
		return false;
	}

	/**
	 * The balloon is added to mapView, placed at the tapped item's point.
	 */
	protected BalloonOverlay(Drawable marker, MapView mapView) {
		super(marker, mapView.getResourceProxy());
		this.mapView = mapView;
	}

}
