/*
 * Plain holder whose strings start as "" and whose POI list starts empty; rendered and
 * renderedView hold the list row once it has been built.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

/**
 * An in-app guide: what the server and the inapps table say of it, its POIs already in the guide,
 * and its list row once rendered.
 */
public class InAppItem {
	public String id = "";
	public String title = "";
	public String username = "";
	public String userBio = "";
	public String numPois = "";
	public String imageUrl = "";
	public String avatar = "";
	public String description = "";
	/**
	 * A boxed Boolean that starts as false, not null.
	 */
	public Boolean free = false;
	public String pid = "";
	public String poiList = "";
	public String status = "";
	public int remaining = 0;
	public ArrayList<GuideData> pois = new ArrayList<GuideData>();
	public boolean rendered = false;
	public View renderedView = null;

	/**
	 * Sets only the status; every other field keeps its value.
	 */
	public void init(String status) {
		this.status = status;
	}
}
