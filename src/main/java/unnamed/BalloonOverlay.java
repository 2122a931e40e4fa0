package unnamed;

import android.view.View;

import com.evsavel.guides.maps.OsBalloonOverlayView;

/**
 * A base class for an overlay that shows a balloon over the map view.
 */
public abstract class BalloonOverlay<Item extends BalloonItem> extends ItemsOverlay<Item> {

	private OsBalloonOverlayView<Item> balloon;
	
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
	 * Both ItemsOverlay constructor arguments are null.
	 */
	protected BalloonOverlay() {
		super(null, null);
	}

}
