package unnamed;

import android.content.Context;
import android.os.Handler;

import com.guides.evsavel.menorca.R;

import org.json.JSONObject;

public class InappAdApi {

	/**
	 * https, so the API key and the answers can't be read or altered on the way; the host comes
	 * from the API_DOMAIN string resource.
	 */
	private static String getApiBaseUrl(Context context) {
		return "https://" + context.getString(R.string.API_DOMAIN);
	}

	private static String getApiKeyParam(Context context) {
		return "api_key=" + context.getString(R.string.EVSAVEL_API_KEY);
	}
	
	/**
	 * guideId and locale are appended as given, so they must already be URL-safe. This is the same
	 * URL that importInapps requests.
	 */
	public static String getInappListUrl(Context context, String guideId, String locale) {
		String url = getApiBaseUrl(context) + "/inapps/list_inapps_in_guide.json?" + getApiKeyParam(context);
				
		url += "&guide_id=" + guideId;
		url += "&lang_iso=" + locale;
		Utils.log("getInappListUrl " + url);
		
		return url;
	}

	/**
	 * Returns at once; the list is fetched on a new thread and the result goes to handler.
	 */
	public static void importInapps(Context context, String guideId, String locale, Handler handler) {
		String url = getApiBaseUrl(context) + "/inapps/list_inapps_in_guide.json?" + getApiKeyParam(context);
		
		url += "&guide_id=" + guideId;
		url += "&lang_iso=" + locale;
		Utils.log("importInnaps " + url);
		// New thread to import the inapps on background
		InAppsSync.createInAppsThread(context, url, handler).start();
	}

	/**
	 * context supplies the URL resources, while noContext serves the database and the connectivity
	 * check. A fetched current banner comes back with status 1; otherwise the result has status 0
	 * or the stored ad.
	 */
	public static AdInfo fetchAdBanner(Context context, String appId, String locale, Context noContext) {
		AdInfo ad = new AdInfo();
		GuideDatabase gdb = new GuideDatabase(noContext);
		gdb.open();
        
        String url = getApiBaseUrl(context) + "/ads/get_banner.json?" + getApiKeyParam(context);
        url += "&app_id=" + appId + "&lang=" + locale;

        if (NetworkUtils.isOnline(noContext)) {
        	
        	// Check offline views
        	AdInfo offlineAd = gdb.getAd();
        	// Views counted while offline are sent to the stored viewsUrl, once each, before the new
        	// banner is requested, and the stored count starts again from 0.
        	if (offlineAd.offlineViews > 0) {
        		for (int i = 0; i < offlineAd.offlineViews; i++) {
        			NetworkUtils.httpGet(offlineAd.viewsUrl);
        		}
        		offlineAd.offlineViews = 0;
        		gdb.saveAd(offlineAd);
        	}
        	
        	// Any network or JSON error is logged and gives status 0, even if some fields were set
        	// before the failure.
        	try 
        	{
        		String response = NetworkUtils.httpGet(url);
	        	JSONObject json = new JSONObject(response);
	        	JSONObject httpResponse = json.getJSONObject("response");
	        	if (httpResponse.getString("status").equals("ok")) {
	        		JSONObject evsavelAdJson = httpResponse.getJSONObject("data");
	        		// A response without date_start means there is no banner.
	        		if (evsavelAdJson.has("date_start")) {
	                	ad.status = 1;
	                    ad.dateStart = evsavelAdJson.getString("date_start");
	                    ad.dateEnd = evsavelAdJson.getString("date_end");
	                    ad.drawableMdpi = evsavelAdJson.getString("drawable_mdpi");
	                    ad.drawableHdpi = evsavelAdJson.getString("drawable_hdpi");
	                    ad.drawableXhdpi = evsavelAdJson.getString("drawable_xhdpi");
	                    ad.closeMdpi = evsavelAdJson.getString("close_mdpi");
	                    ad.closeHdpi = evsavelAdJson.getString("close_hdpi");
	                    ad.closeXhdpi = evsavelAdJson.getString("close_xhdpi");
	                    ad.backgroundColor = evsavelAdJson.getString("background_color");
	                    // The action URL is the two fields joined with nothing between them.
	                    ad.actionUrl = evsavelAdJson.getString("action_url_android") + evsavelAdJson.getString("destination_url_android");
	                    ad.viewsUrl = evsavelAdJson.getString("views_url_android");
	                    // The view counter restarts with each fetched banner.
	                    ad.offlineViews = 0;
	                    
	            		// Save the ad info and read it back from the database
	                    gdb.saveAd(ad);
	            		// Reading back makes the returned object match the stored row.
	            		ad = gdb.getAd();
	            		
	                    // Count this view
	                    NetworkUtils.httpGet(ad.viewsUrl);
	            	} else {
	            		ad.status = 0;
	            	}
	        	} 
        	} catch (Exception e) {
				e.printStackTrace();
				ad.status = 0;
			}
    
        } else {
    		// Offline, the last stored banner is shown and the view is counted locally, so it can
    		// be reported on the next online fetch.
    		ad = gdb.getAd();
    		if (ad.status == 1) {
    			gdb.incrementAdViews();
    		}
    	}
		
        gdb.close();
		return ad;
	}

}
