package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Clase estática para realizar la copia de la base de datos desde assets 
 */
public class DatabaseCopier {

	
	/**
	 * Copia una base de datos al sistema de archivos
	 * @param context
	 * @param locale
	 * @return Boolean true si se copio la base de datos. false si ya existía.
	 * @throws IOException
	 */
	public static Boolean copyDatabase(Context context, String locale) throws IOException {
		// Turns .../files into .../databases/, the folder where SQLiteOpenHelper looks for
		// msgdb_<locale>.
		File folder = new File(context.getFilesDir().getAbsolutePath().replace("files", "databases/"));
		folder.mkdirs();
		File outFile = new File(folder.getAbsolutePath() + "/msgdb_" + locale);
		
		String outFileName = outFile.getAbsolutePath();

		Utils.log("databases: CodePath " + context.getPackageCodePath());
		
		int versionCode = 0;
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    versionCode = pInfo.versionCode;
		} catch (Exception e) {}
		// One flag per package name and version code. It defaults to true, so the first run of
		// each new version copies again and overwrites the file, keeping only the user's
		// favorites. versionCode stays 0 if the lookup fails.
		String prefKey = Utils.md5(context.getPackageName()+" "+versionCode);
		Boolean copyFlag = PreferencesUtils.getBoolean(context, prefKey, true);
		
		// Check if database is previously deleted and must be copied, or
		// check if the database exists for this app
		if (outFile.exists() && !copyFlag) {
			Utils.log("databases: " + locale + " existe");
			return false;
		}
		
		Utils.log("databases: " + outFileName + " " + locale + " path");
		
		// Locale "es" reads the asset output_es.db.
		String dbName = "output_LANG_.db".replace("_LANG_", "_" + locale);
		InputStream myInput = context.getAssets().open(dbName);

		// The favorites the user saved in the file being replaced
		ArrayList<String> favorites = new ArrayList<String>();
		if (outFile.exists()) {
			try {
				SQLiteDatabase old = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READONLY);
				Cursor cur = old.rawQuery("SELECT poi_id FROM favorites", null);
				while (cur.moveToNext()) {
					favorites.add(cur.getString(0));
				}
				cur.close();
				old.close();
			} catch (Exception e) {}
		}
		
		OutputStream myOutput = new FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		Utils.log("databases: " + outFileName + " " + locale + " copiada");
		myInput.close();

		// ...go into the new copy, in the table createTables makes
		if (favorites.size() > 0) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(outFileName, null, SQLiteDatabase.OPEN_READWRITE);
			db.execSQL("CREATE TABLE IF NOT EXISTS favorites (poi_id VARCHAR UNIQUE);");
			for (String poiId : favorites) {
				db.execSQL("INSERT OR IGNORE INTO favorites (poi_id) VALUES (?)", new Object[]{poiId});
			}
			db.close();
		}
		
		// Cleared only after a full copy, so an exception leaves the flag set and the next call
		// copies again.
		PreferencesUtils.putBoolean(context, prefKey, false);
		
		return true;
	}

}
