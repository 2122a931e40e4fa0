/*
 * Static network helpers: one reports whether the device has a usable active connection, the other
 * performs a blocking HTTP GET and returns the response body as text.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {
	
	public static Boolean isOnline(Context context) {
		Boolean isOnline;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// The active network must exist, be available and be connected; any exception thrown
			// while querying it is reported as offline.
			isOnline = ((cm.getActiveNetworkInfo() != null) && (cm.getActiveNetworkInfo().isAvailable()) 
					&& (cm.getActiveNetworkInfo().isConnected()));
		}
		catch (Exception e) {
			isOnline = false;
		}
		
		return isOnline;
     }

	public static String httpGet(String url) {
		String response = "";
		HttpClient httpclient = null;
		
		try {
			
			HttpParams httpParams = new BasicHttpParams();
			// Connecting may take up to 25 seconds and each wait for data up to 45 seconds before
			// the request fails.
			int timeoutConnection = 25000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			int timeoutSocket = 45000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			
			httpclient = new DefaultHttpClient(httpParams);

			HttpGet httpget = new HttpGet(url);
			HttpResponse httpResponse;
			httpResponse = httpclient.execute(httpget);
			HttpEntity httpEntity = httpResponse.getEntity();
			
			if (httpEntity != null) {
				  // Without an entity the result stays the empty string.
				  response = EntityUtils.toString(httpEntity);
				}
		}
		catch (Exception e) {
			// On any failure callers receive this fixed JSON body with status error rather than an
			// exception.
			response = "{\"response\": {\"status\": \"error\"}}";
		}
		finally {
			// Closes the client's connections, whether or not the request worked.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		
		return response;
	}
}
