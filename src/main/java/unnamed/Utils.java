/*
 * Small static helpers: debug logging under the tag guides, short toasts, an MD5 hex digest of a
 * string, and a check of a yyyy-MM-dd end date against the current time.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {
	
	public static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'}; 
	
	public static void log(String cadena) {
		Log.d("guides", cadena);
	}
	
	public static void toast(CharSequence cadena, Context ctx) {
		Toast.makeText(ctx, cadena, Toast.LENGTH_SHORT).show();
	}

    public static String md5(String input) {
                 
        String md5 = null;
         
        try {
                 
        //Create MessageDigest object for MD5 and digest the input bytes
        byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes());

        //Converts message digest value in base 16 (hex) 
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (int i = 0; i < digest.length; i++) {
            // Masking each byte before shifting drops the sign, so byte 0xFF (-1) gives high 15
            // and low 15, written as "ff"; each byte adds two lowercase characters, high nibble
            // first, giving 32 in all.
            int low = digest[i] & 0xf;
            int high = (digest[i] & 0xf0) >> 4;
            builder.append(HEX_DIGITS[high]);
            builder.append(HEX_DIGITS[low]);
        }
        md5 = builder.toString();

        } catch (NoSuchAlgorithmException e) {}
        // Null is returned only when the MD5 algorithm is unavailable.
        return md5;
    }
    
    public static boolean isNotExpired (String fechaFin) {
    	Boolean is = false;
		
    	long today = Calendar.getInstance().getTimeInMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date fechaFinal = null;
		try {
			// The parsed date is midnight at the start of that day in the default time zone, so
			// the result turns false once that day begins, not when it ends.
			fechaFinal = sdf.parse(fechaFin);
		} catch (Exception e) {
			e.printStackTrace();
		}
		log("BANNER: today "+today+ " fechaFinal "+fechaFinal.getTime());
		if (today <= fechaFinal.getTime()) is = true;
		
		return is;
	}
}
