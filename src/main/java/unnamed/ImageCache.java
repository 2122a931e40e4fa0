/*
 * Loads images by path and keeps them in two memory caches of soft references, one for Drawables
 * and one for Bitmaps, so the garbage collector may drop entries under memory pressure. Drawables
 * are read through openStream from a local file or an HTTP GET, while Bitmaps are decoded from the
 * app's assets taken from the constructor's context. The two maps are both keyed by the path
 * string but never share entries, so the same path may be loaded once for each kind.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageCache  {
	
	private final HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    private final HashMap<String, SoftReference<Drawable>> drawableCache = new HashMap<String, SoftReference<Drawable>>();
    
    //el assetmanager donde se han de buscar las imagenes
    private AssetManager assets;
    
    public ImageCache(Context context) {
    	assets = context.getAssets();
    }

	public Drawable getDrawable(String path) {
		Drawable drawable = null;
		if ((drawableCache.containsKey(path)) 
			 && (drawableCache.get(path) != null)) {
			SoftReference<Drawable> sr = drawableCache.get(path);
			if (sr != null) {
				return sr.get();
			}
		}

		if (drawable == null) {
			InputStream is = null;
			try {
				//abro el inputstream
				is = openStream(path);
				
				drawable = Drawable.createFromStream(is, "src");
				// Whatever the decode returns, null included, is stored, so later calls for this
				// path take the cache branch above.
				drawableCache.put(path,  new SoftReference<Drawable>(drawable));
				if (is != null) {
					is.close();
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		return drawable;
	}

	public Bitmap getBitmap(String path) {
		Bitmap bitmap = null;
		if (bitmapCache.containsKey(path) 
				&& bitmapCache.get(path) != null) {
			SoftReference<Bitmap> sr = bitmapCache.get(path);
			if (sr != null) {
				bitmap = sr.get();
			}
		}

		if (bitmap == null) {
			// Asset paths are relative to the assets folder; any exception leaves the result null
			// and caches nothing.
			try {
				InputStream is = assets.open(path);
				
				if (is != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
				    // A 16 KB scratch buffer is handed to the decoder instead of letting it
				    // allocate its own.
				    options.inTempStorage = new byte[16 * 1024];
	
					// The bitmap is tagged with the low density (ldpi) for drawing.
					options.inDensity = DisplayMetrics.DENSITY_LOW;
					options.inPurgeable = true;
	
					bitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();
	
					bitmapCache.put(path, new SoftReference<Bitmap>(bitmap));
				}
			} catch (Exception err) {
			}
		}

		return bitmap;
	}
	
	private InputStream openStream(String path)  {
		InputStream stream = null;
		HttpGet httpGet;
		try {
			if (path.contains("file://")) {
				File file = new File(path.replace("file://", ""));
				stream = new FileInputStream(file);
			} else {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				httpGet = new HttpGet(path);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				
				stream = httpEntity.getContent();
			}
		}
		catch (Exception e) {
			
		}
		
		// Any failure, from a missing file to a network error, is swallowed and yields null.
		return stream;
	}
}
