package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

public class DatabaseInitializer {
	private Context c;

	/**
	 * Main constructor clas.
	 * 
	 * @param c
	 *            Context that instance this class.
	 */
	public DatabaseInitializer(Context c) {
		this.c = c;
	}

	/**
	 * Copy the database from "assets" folder to database's private struct
	 * folder.
	 */
	public void copyDatabasesFromAssets() {

		AssetManager am = c.getAssets();
		try {
			// Lists the top-level assets; each name containing output_ counts as one locale
			// database.
			List<String> availableDatabases = Arrays.asList(am.list(""));
			for(int i=0; i<availableDatabases.size(); i++) {
				if(availableDatabases.get(i).contains("output_")) {
					// output_es.db yields the locale es.
					String locale = availableDatabases.get(i).replace("output_", "").replace(".db", "");
					
					// Copy the db as "msgdb_locale"
					if(DatabaseCopier.copyDatabase(c, locale)) {
						createTables(locale);
					}
					
					// Set for every listed locale, even when the copy was skipped. An exception
					// stops the loop for the remaining locales.
					PreferencesUtils.putBoolean(c, "database_" + locale, true);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates new tables and indexes needed for the app.
	 */
	public void createTables(String locale) {
		// Table addition to database
		MsgDbHelper mDbHelper = MsgDbHelper.getInstance(c, locale);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		// Create the favorites table
		String favsTable = "CREATE TABLE IF NOT EXISTS favorites (poi_id VARCHAR UNIQUE);";
		db.execSQL(favsTable);

		// Create the ads table
		String adsTable = "CREATE TABLE IF NOT EXISTS ads (date_start TEXT NOT NULL,date_end TEXT NOT NULL,drawable_mdpi TEXT NOT NULL,drawable_hdpi TEXT NOT NULL,drawable_xhdpi TEXT NOT NULL,close_mdpi TEXT NOT NULL,close_hdpi TEXT NOT NULL,close_xhdpi TEXT NOT NULL,background_color TEXT NOT NULL,action_url TEXT NOT NULL,views_url TEXT NOT NULL,offline_views INTEGER NOT NULL);";
		db.execSQL(adsTable);

		// Indexes
		try {
			// These CREATE INDEX statements lack IF NOT EXISTS, so errors from an existing index
			// or a missing table are ignored.
			db.execSQL("CREATE INDEX idx_poi_id_pic ON poi_pictures (poi_id)");
		} catch (Exception e) {

		}
		try {
			db.execSQL("CREATE INDEX idx_poi_id_comment ON comments (poi_id)");
		} catch (Exception e) {

		}
		try {
			db.execSQL("CREATE UNIQUE INDEX idx_id ON comments (id)");
		} catch (Exception e) {

		}

		// Add two fields to table "pois"
		db.execSQL("ALTER TABLE pois ADD COLUMN count_pictures TEXT NOT NULL DEFAULT '0'");
		db.execSQL("ALTER TABLE pois ADD COLUMN count_comments TEXT NOT NULL DEFAULT '0'");

		// Add field for inapp download
		db.execSQL("ALTER TABLE guide_info ADD COLUMN download_status TEXT NOT NULL DEFAULT 'online'");

		// Create the InApps table
		String inapps = "CREATE TABLE IF NOT EXISTS inapps (id INTEGER PRIMARY KEY UNIQUE,title VARCHAR,username VARCHAR,user_bio VARCHAR,numpois VARCHAR,imgurl VARCHAR,avatar VARCHAR,description VARCHAR,is_free VARCHAR,pid VARCHAR,poi_list VARCHAR,status VARCHAR);";
		db.execSQL(inapps);

		// Update the comments and pictures count. With poi_id
		db.execSQL("UPDATE pois SET count_comments = (SELECT COUNT(*) FROM comments WHERE poi_id = pois.id)");
		// Both counts are computed once from the copied rows and stored as text. They need the
		// columns added above.
		db.execSQL("UPDATE pois SET count_pictures = (SELECT COUNT(*) FROM poi_pictures WHERE poi_id = pois.id)");

		db.close();
	}
}
