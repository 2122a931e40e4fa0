package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.guides.evsavel.menorca.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Process-wide loader. It takes bitmaps from an explicit directory, a disk cache of files named by
 * hash, or the network, and keeps them in soft-referenced memory caches.
 */
public class ImageLoader {
	
	//cache de memoria
	private final HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    private final HashMap<String, SoftReference<Drawable>> drawableCache = new HashMap<String, SoftReference<Drawable>>();
    private GuideDatabase database;
    
    //el assetmanager donde se han de buscar las imagenes
    private AssetManager assets;
    
    private File cacheDir;
    
    private static ImageLoader instance;
    
    private Boolean useExternalStorage = false;
    
    /**
     * init(Context) must run before any load, because assets, database and cacheDir are only set
     * there.
     */
    public static ImageLoader getInstance(){
        if(instance == null){
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Here scale is the sample size from decodeSampled, not bytes per pixel. With a 64 MB
     * maxMemory the margin is 6.4 MB (10% beats the 4 MB floor), so image space plus native heap
     * must stay under about 57.6 MB.
     */
    public static boolean hasMemoryFor(long w, long h, int scale){
        final double SAFE_MARGIN = 4* 1024 * 1024; //4Mb margin for non-dalvik heap memory allocation
        final double SAFE_PERCENT = 0.1; // 10% of maximum heap

        final long allocatedNativeHeap= Debug.getNativeHeapAllocatedSize();
        final long imageSpace = w * h * scale;
        final long safeMargin = (long) Math.max(SAFE_MARGIN,SAFE_PERCENT* Runtime.getRuntime().maxMemory());

        return (imageSpace + allocatedNativeHeap + safeMargin < Runtime.getRuntime().maxMemory());
    }

	/**
	 * Copies 1 KB at a time until end of stream. A read error ends the copy silently, and neither
	 * stream is closed here.
	 */
	private static void copyStream(InputStream input, OutputStream output)
    {
        try
        {
        	byte[] buffer = new byte[1024];
        	int len1 = 0;
            while ( (len1 = input.read(buffer, 0, 1024)) != -1)
            {
                output.write(buffer, 0, len1);
            }
        }
        catch (Exception e)
        {
        }
    }
	
	/**
	 * A disk cache is used only when external storage is mounted. Otherwise cacheDir stays null
	 * and useExternalStorage stays false.
	 */
	public void init(Context context){
		assets = context.getAssets();
		
		database = new GuideDatabase(context);
	    
    	//guardo el directorio base para cache de imagenes
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			cacheDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/cache" + "/" + context.getString(R.string.data_directory));
			useExternalStorage = true;
			
			if (!cacheDir.exists()){
				// The .nomedia file goes under data_directory at the external storage root, which
				// is a different path from cacheDir. It is only attempted when cacheDir had to be
				// created.
				File noMediaFile = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.data_directory) + "/.nomedia");
				cacheDir.mkdirs();
				
				if (!noMediaFile.exists()) {
	            	try {
	            		noMediaFile.createNewFile();
	            	}
	            	catch(IOException e) {
	            	}
	            }
			}
		}
	}
	
	public synchronized Bitmap loadBitmap(String src, String cacheDirectory, String imageName) {
		// src, cacheDirectory and imageName must all be non-null. The key joins three decimal hash
		// codes, e.g. 12, -5 and 7 give "12-57".
		String bmpHash = String.valueOf(src.hashCode()) + String.valueOf(cacheDirectory.hashCode()) + String.valueOf(imageName.hashCode());
		Bitmap bitmap = null;
		
		if ((bitmapCache.containsKey(bmpHash)) 
				 && (bitmapCache.get(bmpHash) != null)) {
				SoftReference<Bitmap> sr = bitmapCache.get(bmpHash);
				if (sr != null) {
					bitmap = sr.get();
				}
			}
		
		if (bitmap == null){
			//con esto genero el nombre del fichero en el dispositivo
			String fileName = String.valueOf(src.hashCode());
			
			//creo el objeto file que apunta al fichero
			File f = new File(cacheDirectory + "/" + imageName);
	    	
	    	//si no existe en el directorio indicado, uso el fichero de la cache
	    	if (!f.exists() || TextUtils.isEmpty(cacheDirectory)) {
	    		// Disk cache files are named by src.hashCode(). The explicit file is used only
	    		// when it exists and cacheDirectory is not empty.
	    		f = new File(cacheDir + "/" + fileName);
	    	}
	    	
	    	if (f.exists()) {
	    		//uso una version dual para decodificar el stream y poder acceder al mismo tiempo 
	            //al mismo fichero desde 2 handlers sin problemas
	    		
	    		//si existe lo abro y lo uso para decodificar el stream
		    	try {
					FileInputStream inputStream = new FileInputStream(f);
					// Two streams are needed because decodeSampled reads the bounds from the first
					// and the pixels from the second. One stream would already be consumed by the
					// bounds pass.
					FileInputStream inputStream2 = new FileInputStream(f);
					bitmap = decodeSampled(inputStream, inputStream2);
					bitmapCache.put(bmpHash, new SoftReference<Bitmap>(bitmap));
				} catch (FileNotFoundException e) {
					//nunca entra aki porque comprobamos que exista antes
				}
	    		
	    	}
	    	else {
	    		//si no existe el fichero se descarga
				try {
					URL url = new URL(src);
					InputStream inputStream = url.openStream();
					// The download is saved to disk first and then decoded from two fresh file
					// streams. A failed decode deletes the file so the next call downloads it
					// again.
					if (useExternalStorage) {
						OutputStream osFile = new FileOutputStream(f);
						copyStream(inputStream, osFile);
						osFile.close();
						bitmap = decodeSampled(new FileInputStream(f), new FileInputStream(f));
						if (bitmap == null) {
							f.delete();
						} else {
							bitmapCache.put(bmpHash, new SoftReference<Bitmap>(bitmap));
						}
					} else {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						copyStream(inputStream, bytes);
						byte[] data = bytes.toByteArray();
						bitmap = decodeSampled(new ByteArrayInputStream(data), new ByteArrayInputStream(data));
						bitmapCache.put(bmpHash, new SoftReference<Bitmap>(bitmap));
					}
					inputStream.close();
				} catch (IOException e) {
	
				}
	    	}
		}
		
		return bitmap;
		
	}
	
	/**
	 * Runs in the background and only when the hash-named cache file is absent. Nothing is decoded
	 * or cached in memory.
	 */
	public void preload(final String src) {
		//con esto genero el nombre del fichero en el dispositivo
		String fileName = String.valueOf(src.hashCode());
		
		//creo el objeto file que apunta al fichero
		final File f = new File(cacheDir + "/" + fileName);
    	
    	//si no tengo en cache, me lo bajo
    	if (!f.exists()) {
    		new Thread() {
    		
				@Override
				public void run() {
					try {
						URL url = new URL(src);
						InputStream is = url.openStream();
						if (useExternalStorage) {
							OutputStream osFile = new FileOutputStream(f);
							copyStream(is, osFile);
							osFile.close();
						}
						is.close();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}.start();
			}
	}
	
	private static final int MAX_WIDTH = 300;
    private static final int MAX_HEIGHT = 300;
    
    /**
     * Returns null on any exception, or when hasMemoryFor refuses the reduced size. Both streams
     * are closed here.
     */
    private Bitmap decodeSampled(InputStream inputStream1, InputStream inputStream2) {
        Bitmap result = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream1, null, options);

            int width = options.outWidth;
            int height = options.outHeight;
            int scale = 1;
            // Halve the size while both halves stay at or above the limit
            while (!(((width / 2) < MAX_WIDTH) || ((height / 2) < MAX_HEIGHT))){
                width /= 2;
                height /= 2;
                scale *= 2;
            }
            if (hasMemoryFor(width,height,scale)) {
                final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = scale;
                decodeOptions.inJustDecodeBounds = false;
                decodeOptions.inTempStorage = new byte[32 * 1024];
                result = BitmapFactory.decodeStream(inputStream2, null, decodeOptions);
            }
        }catch (Exception e){
           
        } finally {
            try {
                inputStream1.close();
                inputStream2.close();
            } catch (IOException e) {
            }
        }
        return result;

    }
	
	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from a Looper
	 * thread such as the UI thread. setImageBitmap then runs there, followed by an empty message
	 * to handler.
	 */
	public void loadInto(final String src, final String cacheDirectory, final String imageName, final ImageView imageView, final Handler handler) {
		final Handler imageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bitmap bm = (Bitmap)msg.obj;
				imageView.setImageBitmap(bm);
				Message handlerMessage = new Message();
				handler.sendMessage(handlerMessage);
			}
			
		};
		
		new Thread() {
			
			
			public void run() {
				Bitmap bm = loadBitmap(src, cacheDirectory, imageName);
				Message imageMessage = imageHandler.obtainMessage(1, bm);
				imageHandler.sendMessage(imageMessage);
			}
		}.start();
		
		
	}
	
/**
 * The argument order differs from loadBitmap: src is the source URL and localDir is the
 * directory. The bitmap, possibly null, arrives as what=1.
 */
public void loadAsync(final String localDir, final String src, final String nombre, final Handler handler) {
		
		new Thread() {
			public void run() {
				Bitmap bm = loadBitmap(src, localDir, nombre);
				Message msg = handler.obtainMessage(1, bm);
				handler.sendMessage(msg);
			}
		}.start();
		
    }
	
	
	
	/**
	 * Existence is tested by opening and closing the asset.
	 */
	public Boolean assetExists(String localImageName) {
		boolean found = true;
		
		try {
			assets.open(localImageName).close();
		}
		catch (FileNotFoundException e) {
			found = false;
		} catch (IOException e) {
			found = false;
		}
				
		return found;
	}

	public Drawable getAssetDrawable(String localDir, String imageName) {
		Drawable drawable = null;
		InputStream stream;
		
		// Parts are joined without a separator, so localDir must end with one.
		String fullPath = localDir + imageName;

		//comprobar si lo tengo en la cache
		if ((drawableCache.containsKey(fullPath)) 
			 && (drawableCache.get(fullPath) != null)) {
			SoftReference<Drawable> sr = drawableCache.get(fullPath);
			if (sr != null) {
				drawable = sr.get();
			}
		}

		//si no lo encuentro en cache
		if (drawable == null) {
			try {
				//abro el inputstream del asset desde la ruta y nombre de fichero
				stream = assets.open(localDir + imageName);
				if (stream != null) {
					drawable = Drawable.createFromStream(stream, "src");
					drawableCache.put(fullPath,  new SoftReference<Drawable>(drawable));
					stream.close();
				}
				
			} catch (Exception err) {
				//no esta en assets, lo busco en el directorio de datos
				database.open();
				// The fallback looks under the database's cache directory with an empty source
				// URL. Only the bitmap is memory-cached, by loadBitmap, and the drawable is not.
				Log.d("image_inapp", "No tengo en assets, voy a intentar buscar en " + database.cacheDirectory() + localDir + imageName);
				drawable = new BitmapDrawable(loadBitmap("", database.cacheDirectory(), localDir + imageName));
				database.close();
			}
		}
		return drawable;
		
	}

	
}
