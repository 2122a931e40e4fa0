/*
 * Plain data for one banner, filled by InappAdApi.fetchAdBanner from the server's JSON or read
 * back through GuideDatabase.getAd, and stored with GuideDatabase.saveAd. The one method,
 * initForActivity, opens and closes the guide database and returns a fresh instance holding the
 * defaults.
 */
package unnamed;

import android.app.Activity;

/**
 * Banner data as stored in the ads table; status 1 means a banner was fetched, 0 means none.
 * Strings default to "", except bannerId, dismissForever and bannerUrl, which start null.
 */
public class AdInfo {
    public int status = 0;
    public String dateStart = "";
    public String dateEnd = "";
    public String drawableMdpi = "";
    public String drawableHdpi = "";
    public String drawableXhdpi = "";
    public String closeMdpi = "";
    public String closeHdpi = "";
    public String closeXhdpi = "";
    public String backgroundColor = "";
    public String actionUrl = "";
    public String viewsUrl = "";
    /**
     * Views shown while offline; once back online, fetchAdBanner sends one request to viewsUrl per
     * counted view and then stores 0.
     */
    public int offlineViews = 0;
    public int delay = 0;
    public String bannerId;
    public String dismissForever;
    public String bannerUrl;
    public String closeOnClick = "false";
    
    public String trackingCategory = "";
    
    /**
     * Returns a new AdInfo with the default values, whatever the activity. Any exception from
     * opening or reading GuideDatabase is swallowed, so this call does not fail on it.
     */
    public static AdInfo initForActivity(Activity activity) {
    	String className = activity.getLocalClassName();
    	if (className == null) className = "";
    	if (className.contains(".InitActivity")) {
    		
    	}
    	if (className.contains(".EvsavelGuidesActivity")) {
    		
    	} 
    	if (className.contains(".PoisCategorySelectActivity")) {
    		
    	} 
    	if (className.contains(".PoiListActivity")) {
    		
    	} 
    	if (className.contains(".PoiViewActivity")) {
    		
    	} 
    	if (className.contains(".GalleryActivity")) {
    		
    	} 
		if (className.contains(".InfoActivity")) {
			
		}
		if (className.contains(".InappListActivity")) {
		
		}
		if (className.contains(".InappViewActivity")) {
		
		}
		
		try {
    		GuideDatabase gdb = new GuideDatabase(activity);
			gdb.open();
			gdb.getGuideId();
			gdb.close();
    	} catch (Exception e){
    	}
    	
    	
    	return new AdInfo();
    }

}
