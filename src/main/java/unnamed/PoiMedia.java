package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Plain holder; strings default to "" and drawable starts null.
 */
public class PoiMedia {
	public String id = "";
	public String title = "";
	public String description = "";
	public String imageUrl = "";
	public Drawable drawable = null;
	public String thumbUrl = "";
	public String category = "";
	public String address = "";
}
