/*
 * Reads and writes single values in the app's default SharedPreferences. Every method goes through
 * getPreferences, which returns null for a null context; getters then return the caller's default
 * and setters do nothing.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesUtils {
	
	public static String getString(Context context, String key, String defaultValue) {
		String value;
		
		SharedPreferences preferences = getPreferences(context);
		if (preferences != null) {
			value = preferences.getString(key, defaultValue);
		}
		else {
			value = defaultValue;
		}
		
		return value;
	}
	
	
	public static long getLong(Context context, String key, long defaultValue) {
		long value;
		
		SharedPreferences preferences = getPreferences(context);
		if (preferences != null) {
			value = preferences.getLong(key, defaultValue);
		}
		else {
			value = defaultValue;
		}
		
		return value;
	}
	
	public static SharedPreferences getPreferences(Context context) throws NullPointerException {
		SharedPreferences preferences = null;
		
		if (context != null) {
			// All keys share this one default preferences file, so a key written with one setter
			// is read back with the matching getter.
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		return preferences;
	}
	
	public static Boolean getBoolean(Context context, String key, Boolean def) {
		Boolean value = null;
		
		SharedPreferences preferences = getPreferences(context);
		if (preferences != null) {
			// def is unboxed for getBoolean, so it must not be null while preferences are
			// available.
			value = preferences.getBoolean(key, def);
		}
		else {
			value = def;
		}
		
		return value;
	}
	
	public static void putBoolean(Context context, String key, Boolean value) {
		SharedPreferences preferences = getPreferences(context);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			// value is unboxed here as well, so a null value throws NullPointerException.
			editor.putBoolean(key, value);
			// commit writes to disk synchronously on the calling thread, and its boolean result is
			// not checked.
			editor.commit();
		}
	}
	
	public static void putLong(Context context, String key, long value) {
		SharedPreferences preferences = getPreferences(context);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}
	
	public static void putString(Context context, String key, String value) {
		SharedPreferences preferences = getPreferences(context);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

}
