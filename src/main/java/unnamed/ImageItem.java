/*
 * Plain holder whose strings all start as "" and whose avatar starts as null, so an unset text
 * field reads as empty rather than null.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A picture of the guide: its author, files and URLs, and the POI it shows ("" for none).
 */
public class ImageItem {
	public String id = "";
	public String title = "";
	public String userName = "";
	public Drawable avatar = null;
	public String url = "";
	public String filename = "";
	public String thumbUrl = "";
	public String thumbFilename = "";
	public String poiId = "";
	public String latitude = "";
	public String longitude = "";
}
