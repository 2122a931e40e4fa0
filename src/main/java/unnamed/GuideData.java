package unnamed;

import java.util.ArrayList;

/**
 * Flags are Boolean wrappers starting false, and both lists start empty.
 */
public class GuideData {
	public String id = "";
	public String latitude = "";
	public String longitude = "";
	public String address = "";
	public Boolean locked = false;
	public Boolean visible = false;
	public Boolean enabled = false;
	public Boolean selected = false;
	public String name = "";
	public String description = "";
	/**
	 * The only string defaulting to null; check it before use.
	 */
	public String coverUrl = null;
	public String author = "";
	public String region = "";
	public String country = "";
	public String language = "";
	public String publishDate = "";
	public String updatedDate = "";
	public String shareUrl = "";
	public Boolean free = false;
	public Boolean purchased = false;
	public Boolean offline = false;
	public String iconUrl = "";
	public String bannerUrl = "";
	public String version = "";
	public String hash = "";
	public ArrayList<PoiMedia> photos = new ArrayList<PoiMedia>();
	public ArrayList<ImageItem> pois = new ArrayList<ImageItem>();	
}
