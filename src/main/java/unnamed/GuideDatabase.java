/*
 * Wraps the SQLite database of one guide, opened through a helper keyed by the guide's language.
 * It reads and writes guide info, points of interest, their comments and pictures, favorites,
 * in-app packs and a single ad row, and builds cache paths and download URLs from stored ids.
 * Every query method uses the database field that open() sets, so open() must be called first;
 * close() leaves the connection open. Readers run a raw query, move to the first row and copy
 * columns by name into plain item objects, stepping the cursor only between rows. importGuideJson
 * fills the pois, comments and poi_pictures tables from a JSON document and raises the per-POI
 * counters that getPois and getPoi later return.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import com.guides.evsavel.menorca.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideDatabase {
	/**
	 * Null until open() runs; shared by every query and update method in this class.
	 */
	private SQLiteDatabase database;
	private Context context;
    /**
     * Replaced by a new list on each getInApps call, and that same list is what getInApps returns.
     */
    ArrayList<InAppItem> inApps;
	/**
	 * Read once from resources in the constructor and passed to the helper on every open() call.
	 */
	private String language;

	public GuideDatabase(Context ctx) {
        this.context=ctx;
        inApps = new ArrayList<InAppItem>();
		this.language = this.context.getString(R.string.LANG_ISO);
		Utils.log("LogLang Lang "+this.language);
	}
	//Open writable db and create it if necessary
	public GuideDatabase open(){
		Utils.log("langs SQLHelper "+this.language);
		// The helper is fetched on each call, but a writable database is requested only when there
		// is none or it was closed, so repeated open() calls keep the current connection.
		MsgDbHelper sqlHelper = MsgDbHelper.getInstance(this.context,this.language);
		if(database == null || !database.isOpen()) {
            database=sqlHelper.getWritableDatabase();
        }
		return this;
	}
	//Does nothing, the database stays open
	public void close(){
	}
	//Escape 'sql' strings to avoid any weird characters
	public String sqlEscape(String value){
		// The trimmed copy only decides emptiness; the untrimmed value is what gets escaped. For
		// example, "  " gives the literal '' while " a " gives ' a '. A null value throws
		// NullPointerException here.
		String value2 = value.trim();
		return (TextUtils.isEmpty(value2)) ? "''" : DatabaseUtils.sqlEscapeString(value);
	}
	//Returns an rawQuery with a single result (number)
	private int queryInt(String query) {
		int i = 0;
		// Any exception, including reading an empty result after moveToFirst, is swallowed and 0
		// is returned. A failed query and a real count of zero therefore look the same to callers.
		try{
			Cursor c = database.rawQuery(query.trim(), null);
			c.moveToFirst();
			i = c.getInt(0);
			c.close();
		} catch(Exception ex){
		}
		return i;
	}
	//Execute a query on the database
	public void execute(String query){
		// Runs the statement as given, with no escaping, so callers must quote any values
		// themselves.
		database.execSQL(query);
	}
	//Checks if the download service is running
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks all running services and matches by substring of the class name, so any service
		// whose class name contains the fragment counts.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if(service.service.getClassName().contains("EvsavelGuidesService")) {
				return true;
			}
		}
		return false;
	}
	public String lastPathSegment(String url) {
		// Splitting drops trailing empty strings. "a/b/c.zip" gives "c.zip", "a/b/" gives "b", and
		// a string with no slash is returned whole.
		String array[] = url.split("/");
		return array[array.length-1];
	}
	public String packageName() {
		return context.getPackageName();
	}

	//tiles sqlite DB path
	public String tilesDbPath() {
		// cacheDirectory already ends with a slash, so a guide id of 42 yields
		// ".../cache/42_tiles.sqlite". getGuideId queries guide_info, so open() must have run.
		String path = cacheDirectory() + getGuideId() + "_tiles.sqlite";
		return path;
	}
	public String cacheDirectory() {
		// Builds the app's folder under external storage from the package name.
		String path = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/cache/";
		//if the path doesnt exist create it
		File folder = new File(path);
		// Creates any missing parent folders; the path string is returned in every case.
		if (!folder.isDirectory() && !folder.exists()) {
			folder.mkdirs();
		}
		return path;
	}
	/**
	 * 	Extra Bundle
	 */
	public String getExtraBundleUrl() {
		Cursor cur = database.rawQuery("SELECT bundle_download_url FROM guide_info LIMIT 1", null);
		cur.moveToFirst();

		// The URL is built from the guide id and a fixed suffix.
		String bundleUrl = "http://bundles.example/" + getGuideId() + "_extra_ipad.zip";
		cur.close();

		return bundleUrl;
	}
	/**
	 * 	Inapp Bundle download url
	 */
	public String getInAppBundleUrl(String id) {
		//get pid
		Cursor cur = database.rawQuery("SELECT pid FROM inapps WHERE id="+DatabaseUtils.sqlEscapeString(""+id)+" LIMIT 1", null);
		cur.moveToFirst();
		// Throws if no in-app row matches the id, since the cursor is not positioned on a row.
		String pid = cur.getString(cur.getColumnIndex("pid"));
		cur.close();

		// Keeps only the digits of the pid, so a pid of "pack_12" becomes "12". The file name is
		// then "12_inapp_" plus the LANG_ISO value plus ".zip".
		return "http://bundles.example/"+ pid.replaceAll("[^\\d]", "") + "_inapp_" + context.getString(R.string.LANG_ISO) + ".zip";
	}
	/**
	 * 	Downloaded In-App MANAGEMENT
	 */
	public void setInAppStatus(String status, String id) {
		// Only "downloaded", "downloading", "unzip" or the empty string are stored; any other
		// value leaves the row unchanged. A null status throws before the check. The accepted
		// values are put into the SQL unescaped.
		if (status.equals("downloaded") || TextUtils.isEmpty(status) || status.equals("downloading") || status.equals("unzip")) {
			database.execSQL("UPDATE inapps SET status='" + status + "' WHERE id=" + DatabaseUtils.sqlEscapeString("" + id));
		}
	}
	public String getInAppStatus(String id) {
		Cursor cur = database.rawQuery("SELECT status FROM inapps WHERE id="+DatabaseUtils.sqlEscapeString(""+id)+" LIMIT 1", null);
		cur.moveToFirst();
		String status = cur.getString(cur.getColumnIndex("status"));
		// A NULL column is returned as "" so callers can compare without null checks.
		if (status == null) {
			status = "";
		}
		Utils.log("SELECT status FROM inapps WHERE id='"+id+"' LIMIT 1 - status: " + status);
		cur.close();
		return status;
	}
	/**
	 * 	Returns the screen density in dpi
	 */
	public double getScreenDensity(Activity act) {
		Display display = act.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		// densityDpi is an int and is widened to double on return.
		return outMetrics.densityDpi;
	}
	/**
	 *	Advertising
	 */
	public void incrementAdViews() {
		// Updates every row in ads; saveAd clears the table before inserting.
		database.execSQL("UPDATE ads SET offline_views=offline_views+1");
	}
	public AdInfo getAd() {

		// The other fields keep their defaults when no row exists.
		AdInfo adInfo = new AdInfo();
		// status is 0 when the ads table is empty and 1 once a row is read.
		adInfo.status=0;

		Cursor cur = database.rawQuery("SELECT * FROM ads", null);
		int recordCount = cur.getCount();
		System.out.println("Banners: " + recordCount);
		// Only the first row is read, even when several rows exist.
		if(recordCount>0){
			cur.moveToFirst();
			adInfo.status=1;
			adInfo.dateStart = cur.getString(cur.getColumnIndex("date_start"));
			adInfo.dateEnd = cur.getString(cur.getColumnIndex("date_end"));
			adInfo.drawableMdpi = cur.getString(cur.getColumnIndex("drawable_mdpi"));
			adInfo.drawableHdpi = cur.getString(cur.getColumnIndex("drawable_hdpi"));
			adInfo.drawableXhdpi = cur.getString(cur.getColumnIndex("drawable_xhdpi"));
			adInfo.closeMdpi = cur.getString(cur.getColumnIndex("close_mdpi"));
			adInfo.closeHdpi = cur.getString(cur.getColumnIndex("close_hdpi"));
			adInfo.closeXhdpi = cur.getString(cur.getColumnIndex("close_xhdpi"));
			adInfo.backgroundColor = cur.getString(cur.getColumnIndex("background_color"));
			adInfo.actionUrl = cur.getString(cur.getColumnIndex("action_url"));
			adInfo.viewsUrl = cur.getString(cur.getColumnIndex("views_url"));
			// The column is read as text and parsed, so a null or non-numeric value throws
			// NumberFormatException.
			adInfo.offlineViews = Integer.parseInt(cur.getString(cur.getColumnIndex("offline_views")));
		}

		cur.close();
		return adInfo;
	}
	public void saveAd(AdInfo adInfo) {
		// The table is emptied first, so after saveAd the newly inserted row is the first row
		// getAd reads.
		database.execSQL("DELETE FROM ads");
		String query =  "INSERT OR IGNORE INTO ads "+
				"(date_start,date_end,drawable_mdpi,"+
				"drawable_hdpi,drawable_xhdpi,close_mdpi,"+
				"close_hdpi,close_xhdpi,background_color,"+
				"action_url,views_url,offline_views) " +
				"VALUES ("+
				sqlEscape(adInfo.dateStart)+","+sqlEscape(adInfo.dateEnd)+","+sqlEscape(adInfo.drawableMdpi)+","+sqlEscape(adInfo.drawableHdpi)+","+sqlEscape(adInfo.drawableXhdpi)+","+
				sqlEscape(adInfo.closeMdpi)+","+sqlEscape(adInfo.closeHdpi)+","+sqlEscape(adInfo.closeXhdpi)+","+sqlEscape(adInfo.backgroundColor)+","+sqlEscape(adInfo.actionUrl)+","+sqlEscape(adInfo.viewsUrl)+","+
				sqlEscape(adInfo.offlineViews+"")+
				");";
		database.execSQL(query);
	}
	/**
	 *	INAPPS
	 *	Returns the ids of the inapps being downloaded or unzipped
	 */
	public ArrayList<String> getDownloadingInAppIds() {
		ArrayList<String> ids = new ArrayList<String>();

		// Picks in-apps whose work is still in progress, matching the statuses setInAppStatus
		// accepts apart from "downloaded" and "".
		Cursor cur = database.rawQuery("SELECT id FROM inapps WHERE status='downloading' OR status='unzip'", null);
		int recordCount = cur.getCount();
		if(recordCount>0){
			cur.moveToFirst();
			// The cursor advances only between rows, so it never moves past the last one; an empty
			// result skips the loop entirely.
			for(int i=0; i<recordCount; i++){
				ids.add(cur.getString(cur.getColumnIndex("id")));
				if(i != recordCount - 1) {
					cur.moveToNext();
				}
			}
		}

		cur.close();

		return ids;
	}
	/**
	 *	Set and Get Download Status
	 *	@return online, offline, downloading or unzip
	 */
	public String getDownloadStatus() {
		// Reads the first guide_info row; throws if the table is empty.
		Cursor cur = database.rawQuery("SELECT download_status FROM guide_info LIMIT 1", null);
		cur.moveToFirst();

		String download_status = cur.getString(cur.getColumnIndex("download_status"));

		cur.close();
		return download_status;
	}
	public void setDownloadStatus(String status) {
		// Only the four listed values are written, and they update every guide_info row. Anything
		// else, including "", is ignored, and null throws.
		if (status.equals("online") || status.equals("offline") || status.equals("downloading") || status.equals("unzip")) {
			database.execSQL("UPDATE guide_info SET download_status='"+status+"'");
		}
	}
	/**
	 *	GUIDE INFO
	 */
	public String getGuideTitle() {
		Cursor cur = database.rawQuery("SELECT guide_title FROM guide_info LIMIT 1", null);
		cur.moveToFirst();

		String title = cur.getString(cur.getColumnIndex("guide_title"));
		cur.close();
		return title;
	}
	public String getGuideId() {
		Cursor cur = database.rawQuery("SELECT guide_id FROM guide_info LIMIT 1", null);
		cur.moveToFirst();

		String guideId = cur.getString(cur.getColumnIndex("guide_id"));
		cur.close();
		return guideId;
	}
	/**
	 *	GET ARRAY WITH PICTURE NAMES
	 * 	File names of the home pictures
	*/
	public ArrayList<String> getHomePictureNames() {
		ArrayList<String> pic_names = new ArrayList<String>();
		Cursor cur = database.rawQuery("SELECT filename FROM pictures_home", null);
		int recordCount = cur.getCount();
		// No row check is needed because the loop body does not run when the count is zero.
		cur.moveToFirst();

		for(int i=0; i<recordCount; i++){
			pic_names.add(cur.getString(cur.getColumnIndex("filename")));
			if(i != recordCount - 1) {
				cur.moveToNext();
			}
		}
		cur.close();
		return pic_names;
	}
	/**
	 * 	INAPPS
	 */
	public InAppItem getInApp(String id) {
		InAppItem inApp = new InAppItem();
		// A missing id yields an InAppItem whose fields keep their defaults.
		Cursor cur = database.rawQuery("SELECT * FROM inapps WHERE id="+DatabaseUtils.sqlEscapeString(""+id)+" LIMIT 1", null);

		if(cur.getCount()>0) {
			cur.moveToFirst();

			inApp.id        = cur.getString(cur.getColumnIndex("id"));
			inApp.title     = cur.getString(cur.getColumnIndex("title"));
			inApp.username     = cur.getString(cur.getColumnIndex("username"));
			inApp.userBio     = cur.getString(cur.getColumnIndex("user_bio"));
			inApp.numPois     = cur.getString(cur.getColumnIndex("numpois"));
			inApp.imageUrl     = cur.getString(cur.getColumnIndex("imgurl"));
			inApp.avatar        = cur.getString(cur.getColumnIndex("avatar"));
			inApp.description     = cur.getString(cur.getColumnIndex("description"));
			// is_free must hold the exact text "true"; any other text gives false, and NULL
			// throws.
			inApp.free = (cur.getString(cur.getColumnIndex("is_free")).equals("true")) ? true : false;
			inApp.pid = cur.getString(cur.getColumnIndex("pid"));
			inApp.poiList = cur.getString(cur.getColumnIndex("poi_list"));

			//get poi names from the id array in poiList
			Cursor poiCursor = database.rawQuery("SELECT * FROM pois WHERE id IN ("+inApp.poiList+")", null);
			int poiRecCount = poiCursor.getCount();

			ArrayList<GuideData> pois = new ArrayList<GuideData>();

			if(poiRecCount > 0){
				poiCursor.moveToFirst();
				for(int i=0; i<poiRecCount; i++){
					GuideData poi = new GuideData();

					poi.id       = poiCursor.getString(poiCursor.getColumnIndex("id"));
					poi.name       = poiCursor.getString(poiCursor.getColumnIndex("name"));
					poi.imageName = poiCursor.getString(poiCursor.getColumnIndex("imagename"));
					poi.countComments = poiCursor.getString(poiCursor.getColumnIndex("count_comments"));
					poi.countPictures = poiCursor.getString(poiCursor.getColumnIndex("count_pictures"));

					pois.add(poi);
					if(i != poiRecCount - 1) {
						poiCursor.moveToNext();
					}
				}
			}
			poiCursor.close();
			// remaining counts the POIs not found locally. For numpois "10" and 4 matching rows,
			// remaining is 6. A non-numeric numpois throws NumberFormatException.
			inApp.remaining = Integer.parseInt(inApp.numPois)-poiRecCount;
			inApp.pois = pois;

		}
		cur.close();
		return inApp;
	}
    public ArrayList<InAppItem> getInApps(String sort) {

	    inApps = new ArrayList<InAppItem>();

	    //Order by status, descending
	    Cursor cur = database.rawQuery("SELECT * FROM inapps ORDER BY (`status`) DESC", null);
        int recCount = cur.getCount();

        if(cur != null){
        	cur.moveToFirst();
            for(int i=0; i<recCount; i++){
                InAppItem inApp = new InAppItem();

                inApp.id        = cur.getString(cur.getColumnIndex("id"));
                inApp.title     = cur.getString(cur.getColumnIndex("title"));
                inApp.username     = cur.getString(cur.getColumnIndex("username"));
		        inApp.userBio     = cur.getString(cur.getColumnIndex("user_bio"));
                inApp.numPois     = cur.getString(cur.getColumnIndex("numpois"));
                inApp.imageUrl     = cur.getString(cur.getColumnIndex("imgurl"));
                inApp.avatar        = cur.getString(cur.getColumnIndex("avatar"));
                inApp.description     = cur.getString(cur.getColumnIndex("description"));
		        inApp.status = cur.getString(cur.getColumnIndex("status"));

                // Only free in-apps are added to the returned list, and pid and poi_list are read
                // only for them. Items that are not free are built and then dropped.
                if (cur.getString(cur.getColumnIndex("is_free")).equals("true")) {
                    inApp.free = true;

                    inApp.pid = cur.getString(cur.getColumnIndex("pid"));
			        inApp.poiList = cur.getString(cur.getColumnIndex("poi_list"));
                    inApps.add(inApp);
                } else {
                    inApp.free = false;
                }

                // Advances except after the last row, matching the loop bound.
                if (i != recCount - 1) cur.moveToNext();
            }
            cur.close();
        }

	    return inApps;
    }
	/**
	 *   	GET DESTINATION CENTER
	 */
	public ArrayList<String> getDestinationCenter() {
		ArrayList<String> list = new ArrayList<String>();

		Cursor cur = database.rawQuery("SELECT destination_center_latitude,destination_center_longitude,destination_map_span FROM guide_info LIMIT 1", null);
		cur.moveToFirst();

		// The list holds three strings in a fixed order: latitude, longitude, map span.
		list.add(cur.getString(cur.getColumnIndex("destination_center_latitude")));
		list.add(cur.getString(cur.getColumnIndex("destination_center_longitude")));
		list.add(cur.getString(cur.getColumnIndex("destination_map_span")));

		cur.close();
		return list;
	}
	/**
	 *	Get POIs
	 */
	public ArrayList<GuideData> getPois(String category, Boolean hidden_content) {
		ArrayList<GuideData> list = new ArrayList<GuideData>();
		Cursor cur;
		// "favorites" is a reserved category that joins the favorites table, ignores the hidden
		// flag and sorts by `order` alone.
		if (category.equals("favorites")) {
			cur = database.rawQuery("SELECT Poi.* FROM pois Poi,favorites Fav WHERE Poi.id=Fav.poi_id ORDER BY (`order`)", null);
		} else if (!TextUtils.isEmpty(category)) {
			// Hidden POIs are excluded only when the hidden_content resource is "1" and the caller
			// passes false. The Boolean is unboxed only in that case, so null throws only then.
			if (context.getString(R.string.hidden_content).equals("1") && !hidden_content) {
				cur = database.rawQuery("SELECT * FROM pois WHERE hidden_content != 1 AND `category`=" + DatabaseUtils.sqlEscapeString(category) + " ORDER BY special_id DESC,`order` ASC", null);
			} else {
				cur = database.rawQuery("SELECT * FROM pois WHERE `category`=" + DatabaseUtils.sqlEscapeString(category) + " ORDER BY special_id DESC,`order` ASC", null);
			}
		} else {
			// An empty category returns all POIs in table order; a null category throws at the
			// first equals call.
			cur = database.rawQuery("SELECT * FROM pois", null);
		}
		int recordCount = cur.getCount();
		cur.moveToFirst();
		for(int i=0; i<recordCount; i++){
			GuideData gd = new GuideData();
			gd.id       = cur.getString(cur.getColumnIndex("id"));
			gd.name       = cur.getString(cur.getColumnIndex("name"));
			gd.latitude 	= cur.getString(cur.getColumnIndex("latitude"));
			gd.longitude 	= cur.getString(cur.getColumnIndex("longitude"));
			gd.category 	= cur.getString(cur.getColumnIndex("category"));
			gd.subcategory 	= cur.getString(cur.getColumnIndex("subcategory"));
			gd.address 	= cur.getString(cur.getColumnIndex("address"));
			// The video id is read only for rows marked as a selection; otherwise it keeps its
			// default.
			if (cur.getString(cur.getColumnIndex("selection")).equals("1")) {
				gd.selection = true;
				gd.vimeoVideoId = cur.getString(cur.getColumnIndex("vimeo_video_id"));
			} else {
				gd.selection = false;
			}
			gd.selectionBookUrl 	= cur.getString(cur.getColumnIndex("selection_book_url"));
			gd.imageName   = cur.getString(cur.getColumnIndex("imagename"));
			// String concatenation turns a NULL telephone into the text "null" rather than a null
			// reference.
			gd.telephone 	= ""+cur.getString(cur.getColumnIndex("telephone"));
			gd.countComments= cur.getString(cur.getColumnIndex("count_comments"));
			gd.countPictures= cur.getString(cur.getColumnIndex("count_pictures"));
			// special is true only for a non-null, non-empty special_id other than "0". For
			// example, "0" gives false and "7" gives true. importGuideJson stores the pack pid in
			// special_id, which is what sets this flag.
			gd.special= (cur.getString(cur.getColumnIndex("special_id")) != null && !TextUtils.isEmpty(cur.getString(cur.getColumnIndex("special_id"))) && !cur.getString(cur.getColumnIndex("special_id")).equals("0"));
			// Both flags are set only when the resource enables hidden content and the row's
			// hidden_content is "1"; otherwise they keep their defaults.
			if (context.getString(R.string.hidden_content).equals("1") && cur.getString(cur.getColumnIndex("hidden_content")).equals("1")) {
				gd.hidden = true;
				gd.locked = true;
			}

			list.add(gd);

			if(i != recordCount - 1) {
				cur.moveToNext();
			}
		}
		cur.close();
		return list;
	}
	public GuideData getPoi(String id) {
		GuideData poi = new GuideData();
		Cursor cur = database.rawQuery("SELECT * FROM pois WHERE id="+DatabaseUtils.sqlEscapeString(""+id)+" LIMIT 1", null);
		// An unknown id returns an empty GuideData, and no favorite lookup is made.
		if (cur != null && cur.getCount()>0) {
			cur.moveToFirst();
			poi.id        = cur.getString(cur.getColumnIndex("id"));
			poi.name        = cur.getString(cur.getColumnIndex("name"));
			poi.latitude  = cur.getString(cur.getColumnIndex("latitude"));
			poi.longitude = cur.getString(cur.getColumnIndex("longitude"));
			poi.subcategory = cur.getString(cur.getColumnIndex("subcategory"));
			poi.category = cur.getString(cur.getColumnIndex("category"));
			poi.address = cur.getString(cur.getColumnIndex("address"));
			if (cur.getString(cur.getColumnIndex("selection")).equals("1")) {
				poi.selection = true;
				poi.vimeoVideoId = cur.getString(cur.getColumnIndex("vimeo_video_id"));
			} else {
				poi.selection = false;
			}
			poi.selectionBookUrl = cur.getString(cur.getColumnIndex("selection_book_url"));
			poi.imageName = cur.getString(cur.getColumnIndex("imagename"));
			poi.telephone = cur.getString(cur.getColumnIndex("telephone"));
			poi.countComments = cur.getString(cur.getColumnIndex("count_comments"));
			poi.countPictures = cur.getString(cur.getColumnIndex("count_pictures"));
			// Runs a second query against favorites for this POI.
			poi.favorite = isFavorite(id);
		}
		cur.close();
		return poi;
	}
	//GET COMMENTS FROM A POI
	public ArrayList<PoiMedia> getComments(String poiId) {
		ArrayList<PoiMedia> list = new ArrayList<PoiMedia>();
		Cursor cur = database.rawQuery("SELECT * FROM comments WHERE poi_id="+DatabaseUtils.sqlEscapeString(""+poiId), null);
		cur.moveToFirst();

		int recordCount = cur.getCount();
		for(int i=0; i<recordCount; i++){
			PoiMedia pm = new PoiMedia();
			pm.id = cur.getString(cur.getColumnIndex("id"));
			pm.username = cur.getString(cur.getColumnIndex("username"));
			
			//get avatar image drawable
			//use the 30x30 avatar if it exists, otherwise the original one
			if (ImageLoader.getInstance().assetExists("avatars/" + cur.getString(cur.getColumnIndex("user_avatar_image_name")).replace("80x80", "30x30"))) {
				pm.avatar = ImageLoader.getInstance().getAssetDrawable("avatars/", cur.getString(cur.getColumnIndex("user_avatar_image_name")).replace("80x80", "30x30"));
			} else {
				pm.avatar = ImageLoader.getInstance().getAssetDrawable("avatars/", cur.getString(cur.getColumnIndex("user_avatar_image_name")));
			}
			
			pm.title    = cur.getString(cur.getColumnIndex("title"));
			pm.text   = cur.getString(cur.getColumnIndex("text"));
			// Adds the comment object to the list.
			list.add(pm); // agregar objeto comentario a la lista
			if(i != recordCount - 1) {
				cur.moveToNext();
			}
		}

		cur.close();
		return list;
	}

	/**
	 * 	FAVORITES
	 */
	public Boolean isFavorite(String id) {
		// Any non-zero count means favorite; a failed query returns 0 through queryInt and so
		// reads as false.
		return (queryInt("SELECT COUNT(*) FROM favorites WHERE poi_id="+DatabaseUtils.sqlEscapeString(""+id)+" LIMIT 1") != 0) ? true : false;
	}
	public void addFavorite(String id) {
		// INSERT OR IGNORE skips a row that would violate a table constraint instead of raising an
		// error.
		database.execSQL("INSERT OR IGNORE INTO favorites (poi_id) VALUES ("+DatabaseUtils.sqlEscapeString(""+id)+")");
	}
	public void removeFavorite(String id) {
		// Removes every favorites row for this POI id.
		database.execSQL("DELETE FROM favorites WHERE poi_id=" + DatabaseUtils.sqlEscapeString("" + id));
	}
	public String countFavorites() {
		// Returned as a decimal string; a failed count gives "0".
		return "" + queryInt("SELECT COUNT(*) FROM favorites");
	}
	public String countPoisInCategory(String category) {
		// Counts POIs in the category without applying the hidden-content filter that getPois
		// uses.
		return ""+queryInt("SELECT COUNT(*) FROM pois WHERE `category`="+DatabaseUtils.sqlEscapeString(""+category));
	}
	/**
	 * 	GuideInfo
	 * 	get info html from database and replace all placeholders
	 */
	public String getGuideInfoHtml() {
		Cursor cur = database.rawQuery("SELECT guide_info_html FROM guide_info LIMIT 1", null);
		cur.moveToFirst();

		// A stylesheet link is prepended, and each replace substitutes every occurrence of its
		// placeholder. A NULL html column throws here.
		String html = "<link href='info.css' media='screen' rel='stylesheet' type='text/css' />"+
				cur.getString(cur.getColumnIndex("guide_info_html"))
						.replace("__placeholder_header_img__", "imagenes_info/info_header.jpg")
						.replace("__placeholder_map_img__", "imagenes_info/info_map.jpg")
						.replace("__placeholder_map_title__", context.getString(R.string.localization));
		cur.close();
		return html;
	}

	/**
	 *	PICTURES
	 */
	public ArrayList<ImageItem> getPictures() {
		ArrayList<ImageItem> list = new ArrayList<ImageItem>();
		Cursor cur = database.rawQuery("SELECT * FROM pictures", null);
		// The loop is driven by getCount, so an empty table simply returns an empty list.
		cur.moveToFirst();

		int recordCount = cur.getCount();
		for(int i=0; i<recordCount; i++){
			ImageItem item = new ImageItem();
			item.id = cur.getString(cur.getColumnIndex("id"));
			item.title = cur.getString(cur.getColumnIndex("title"));
			item.userName      = cur.getString(cur.getColumnIndex("user_name"));
			String avatarFilename = cur.getString(cur.getColumnIndex("user_avatar_filename"));
			//get avatar drawable
			//use the 30x30 avatar if it exists
			if (ImageLoader.getInstance().assetExists("avatars/" + avatarFilename.replace("80x80", "30x30"))) {
				item.avatar = ImageLoader.getInstance().getAssetDrawable("avatars/", avatarFilename.replace("80x80", "30x30"));	
			} else {
				item.avatar = ImageLoader.getInstance().getAssetDrawable("avatars/", avatarFilename);
			}
			item.url   = cur.getString(cur.getColumnIndex("url"));
			item.filename      = cur.getString(cur.getColumnIndex("filename"));
			item.thumbUrl      = cur.getString(cur.getColumnIndex("thumb_url"));
			item.thumbFilename = cur.getString(cur.getColumnIndex("thumb_filename"));
			// getColumnIndex returns -1 for a missing column, so poi_id and the coordinates are
			// read only when the pictures table has a poi_id column.
			if (cur.getColumnIndex("poi_id")>-1) {
				item.poiId = cur.getString(cur.getColumnIndex("poi_id"));
				item.latitude = cur.getString(cur.getColumnIndex("latitude"));
				item.longitude = cur.getString(cur.getColumnIndex("longitude"));
			}
			list.add(item);
			if(i != recordCount - 1) {
				cur.moveToNext();
			}
		}

		cur.close();
		return list;
	}
	/**
	 *	Pictures of a POI
	 */
	public ArrayList<ImageItem> getPoiPictures(String poiId) {
		ArrayList<ImageItem> list = new ArrayList<ImageItem>();
		Utils.log("pic SELECT * FROM poi_pictures WHERE poi_id='"+poiId+"'");
		// The POI id is escaped here.
		Cursor cur = database.rawQuery("SELECT * FROM poi_pictures WHERE poi_id="+DatabaseUtils.sqlEscapeString(""+poiId), null);
		cur.moveToFirst();

		int recordCount = cur.getCount();
		for(int i=0; i<recordCount; i++){
			ImageItem item = new ImageItem();
			item.id       = cur.getString(cur.getColumnIndex("id"));
			item.title    = cur.getString(cur.getColumnIndex("title"));
			item.userName      = cur.getString(cur.getColumnIndex("user_name"));
			String avatarFilename = cur.getString(cur.getColumnIndex("user_avatar_filename"));
			//get avatar drawable
			//use the 30x30 avatar if it exists
			if (ImageLoader.getInstance().assetExists("avatars/" + avatarFilename.replace("80x80", "30x30"))) {
				item.avatar = ImageLoader.getInstance().getAssetDrawable("avatars/", avatarFilename.replace("80x80", "30x30"));	
			} else {
				item.avatar = ImageLoader.getInstance().getAssetDrawable("avatars/", avatarFilename);
			}
			item.url   = cur.getString(cur.getColumnIndex("url"));
			item.filename      = cur.getString(cur.getColumnIndex("filename"));
			list.add(item);
			if(i != recordCount - 1) {
				cur.moveToNext();
			}
		}

		cur.close();
		return list;
	}
	/**
	 *	Insert Data into SQLite-DB
	 */
	public Boolean importGuideJson(String json, String pid) {
		JSONObject o;
		// Unparseable JSON returns false before anything is written.
		try {
			o = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		//create categories array
		ArrayList<String> categories = new ArrayList<String>();
		// The three categories are imported one after another, each inside its own try block.
		categories.add( "tosee");
		categories.add( "toeat");
		categories.add( "tosleep");

		//traverse through categories
		for (int i = 0; i < categories.size(); i++) {
			String category = categories.get(i);
			// Any missing key or SQL error abandons the rest of that category. Rows already
			// executed stay in the database, and later categories are still imported.
			try {
				JSONArray Pois = o.getJSONObject("pois").getJSONObject(category).getJSONArray("data");
				for (int k = 0; k < Pois.length(); k++) {
					JSONObject Poi = Pois.getJSONObject(k);
					//create POIS entry
					String query = "INSERT OR IGNORE INTO pois (";
					// There are 17 columns, and the values below follow the same order.
					query += "id,name,latitude,longitude,category,subcategory,address,selection,selection_book_url,vimeo_video_id,imagename,telephone,count_pictures,count_comments,`order`,special,special_id";
					query += ") VALUES (";
					query += sqlEscape(Poi.getString("id")) + ",";
					query += sqlEscape(Poi.getString("PoiTitle")) + ",";
					// geo[0] is stored as latitude and geo[1] as longitude, both as escaped text.
					query += sqlEscape(Poi.getJSONArray("geo").get(0)+"") + ",";
					query += sqlEscape(Poi.getJSONArray("geo").get(1)+"") + ",";
					query += sqlEscape(category) + ",";
					query += sqlEscape(Poi.getString("PoiSubType")) + ",";
					query += sqlEscape(Poi.getString("PoiAddress")) + ",";
					// Selection POIs take booking_url and selection_vimeo_video, and each falls
					// back to '' when its key is missing. Other POIs get "0" and two empty
					// strings.
					if (Poi.getString("selection").equals("1")) {
						query += sqlEscape("1") + ",";
						try {
							query += sqlEscape(Poi.getString("booking_url"));
						} catch (Exception ex) {
							query += "''";
						}
						query += ",";
						try {
							query += sqlEscape(Poi.getString("selection_vimeo_video"));
						} catch (Exception ex) {
							query += "''";
						}
						query += ",";
					} else {
						query += sqlEscape("0") + "," + "''" + "," + "''" + ",";
					}
					query += sqlEscape(Poi.getString("PoiAvatar")) + ",";
					query += sqlEscape(Poi.getString("PoiTelephone")) + ",";
					// These two zeros start count_pictures and count_comments, which the UPDATE
					// after this POI's pictures raises.
					query += "'0','0',";
					// These zeros fill `order` and special, and special_id receives the pack pid.
					// A null pid is stored as the text "null".
					query += "'0','0',"+DatabaseUtils.sqlEscapeString(""+pid)+");";
					database.execSQL(query);

					//comentarios
					JSONArray Exps = Poi.getJSONObject("Exps").getJSONArray("data");
					for (int l = 0; l < Exps.length(); l++) {
						JSONObject Exp = Exps.getJSONObject(l);
						query = "INSERT OR IGNORE INTO comments (";
						query += "id,poi_id,title,username,user_avatar_image_name,text,user_id,from_inapp,`order`";
						query += ")VALUES(";
						query += sqlEscape(Exp.getString("id")) + ",";
						query += sqlEscape(Poi.getString("id")) + ",";
						query += sqlEscape(Exp.getString("expTitle")) + ",";
						query += sqlEscape(Exp.getString("userName")) + ",";
						query += sqlEscape(Exp.getString("userAvatar")) + ",";
						query += sqlEscape(Exp.getString("expText")) + ",";
						query += sqlEscape(Exp.getString("userId")) + ",";
						query += DatabaseUtils.sqlEscapeString(""+pid);
						// The comment id also fills `order`, so comments carry their own id as
						// sort key.
						query += "," + sqlEscape(Exp.getString("id")) + ");";
						database.execSQL(query);
						//update pid
						query =  "UPDATE comments SET from_inapp="+DatabaseUtils.sqlEscapeString(""+pid)+" " +
								"WHERE id="+
								sqlEscape(Exp.getString("id"));
						database.execSQL(query);
					}
					//pics
					JSONArray Pictures = Poi.getJSONObject("Pics").getJSONArray("data");
					for (int j = 0; j < Pictures.length(); j++) {
						JSONObject Image = Pictures.getJSONObject(j);
						query = "INSERT OR IGNORE INTO poi_pictures (";
						query += "poi_id,filename,title,username,user_avatar_filename,user_name,url";
						query += ")VALUES(";
						query += sqlEscape(Poi.getString("id")) + ",";
						query += sqlEscape(Image.getString("filename")) + ",";
						query += sqlEscape(Image.getString("title")) + ",";
						query += sqlEscape(Image.getString("owner")) + ",";
						query += sqlEscape(Image.getString("owneravatar")) + ",";
						query += sqlEscape(Image.getString("owner_name")) + ",";
						//url is left empty
						query += "''";
						query += ");";
						database.execSQL(query);
					}
					// Adds this entry's picture and comment totals to the POI's counters. For a
					// fresh row with 3 pictures and 2 comments, the counters become 3 and 2.
					query =  "UPDATE pois SET count_pictures=count_pictures + "+Pictures.length()+",count_comments=count_comments + "+Exps.length()+" " +
							"WHERE id="+
							sqlEscape(Poi.getString("id"));
					database.execSQL(query);
				}
			} catch(Exception ex) {
			}
		}

		// Returns true once the JSON has parsed, even if some categories failed to import.
		return true;
	}
}
