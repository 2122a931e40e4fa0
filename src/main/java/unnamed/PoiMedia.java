package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Plain holder; strings default to "" and avatar starts null.
 */
public class PoiMedia {
	public String id = "";
	public String title = "";
	public String description = "";
	public String username = "";
	public Drawable avatar = null;
	public String text = "";
	public String address = "";
}
