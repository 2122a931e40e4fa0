/*
 * Opens the SQLite file msgdb_<locale> that DatabaseCopier places in the databases folder.
 * onCreate and onUpgrade do nothing, so the schema is whatever the copied file holds plus what
 * createTables adds.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MsgDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 4;

    
    private static MsgDbHelper instance;
    private static String currentName;
    
    public MsgDbHelper(Context context, String locale) {
        super(context, "msgdb_"+locale, null, DATABASE_VERSION);
    }
    
    /**
     * Hands back the cached helper while the locale stays the same and builds a new one when it
     * changes. A null locale throws once a helper exists.
     */
    public static	synchronized MsgDbHelper getInstance(Context context, String locale) {
        if (instance == null || !locale.equals(currentName)) {
                instance = new MsgDbHelper(context, locale);
                currentName = locale;
                
        }
        return instance;
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
}
