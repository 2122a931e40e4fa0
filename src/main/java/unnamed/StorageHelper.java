/*
 * Reports free space on external storage and the size of a remote file, both in kilobytes.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StorageHelper {

	private Context context;

	public StorageHelper(Context context) {
		this.context = context;
	}

	public int getFreeSpaceKb() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Both factors are widened to long before multiplying, so large volumes don't overflow int
		// before the division by 1024.
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		return (int) (bytesAvailable / 1024L);
	}

	public Boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public int getRemoteSizeKb(String url) {
		URL urlObj;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return -1;
		}
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) urlObj.openConnection();
			urlConnection.setRequestMethod("HEAD");
			urlConnection.getInputStream();
			// Integer division truncates, so 1500 bytes gives 1. A missing Content-Length makes
			// getContentLength return -1, which divides to 0, not -1.
			int sizeInBytes = urlConnection.getContentLength();
			return sizeInBytes / 1024;
		} catch (IOException e) {
			return -1;
		} finally {
			urlConnection.disconnect();
		}
	}
}
