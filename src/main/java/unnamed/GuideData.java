/*
 * Plain public-field holder for one guide entry. Strings start as "", except imageName, which
 * starts null. Coordinates are kept as strings, and all Boolean flags start false.
 */
package unnamed;

import java.util.ArrayList;

public class GuideData {
	public String id = "";
	public String latitude = "";
	public String longitude = "";
	public String address = "";
	public Boolean locked = false;
	public Boolean visible = false;
	public Boolean enabled = false;
	public Boolean hidden = false;
	public String name = "";
	public String description = "";
	public String imageName = null;
	public String countComments = "";
	public String countPictures = "";
	public String category = "";
	public String subcategory = "";
	public String telephone = "";
	public String selectionBookUrl = "";
	public String shareUrl = "";
	public Boolean selection = false;
	public Boolean favorite = false;
	public Boolean special = false;
	public String iconUrl = "";
	public String bannerUrl = "";
	public String version = "";
	public String vimeoVideoId = "";
	/**
	 * Both lists start empty rather than null, so callers can add to them or loop over them
	 * without a check.
	 */
	public ArrayList<PoiMedia> comments = new ArrayList<PoiMedia>();
	public ArrayList<ImageItem> pois = new ArrayList<ImageItem>();	
}
