/*
 * Builds a ViewSwitcher holding one inflated image_zoom page per item and fills the pages lazily.
 * Showing or switching to a page loads its image through ImageLoader, and once that image arrives
 * the pages on either side are loaded as preloads. Before each non-preload load, up to four pages
 * around the target are re-inflated so their old bitmaps are dropped. items must be non-null at
 * construction. screenListener must be set before the user switches pages, since it is called
 * without a null check.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.gallery.ImageViewTouch;
import com.evsavel.guides.gallery.ViewSwitcher;

import java.util.ArrayList;

public class GalleryPager {

	private Context context;
	private ArrayList<ImageItem> items;
	private String folder;
	ViewSwitcher switcher;
	/**
	 * Set true at each load and false when a result arrives, so with overlapping loads it reflects
	 * the latest event, not all pending ones.
	 */
	Boolean loading = true;
	int childCount = 0;
	
	private LayoutInflater inflater = null; 
	public ScreenListener screenListener;
	public GalleryMarker markerListener;
	
	public GalleryPager(Context context, ArrayList<ImageItem> items, String folder) {
		this.items = items;
		this.context = context;
		this.folder = folder;
		initSwitcher();
	}
	
	public void initSwitcher() {
		switcher = null;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		

    	switcher = new ViewSwitcher(context.getApplicationContext());

    	switcher.setOnScreenSwitchListener(new ViewSwitcher.OnScreenSwitchListener() {
			
			@Override
			public void onScreenSwitched(int screen) {
				screenListener.onScreenSwitched(screen);
				loadImage(screen, false);
			}
		});
    	
		for (int i = 0; i < items.size(); i++) {			
			addScreen(i);
		}
		
		// Equals items.size() right after building and stays that way, since recycled pages are
		// removed and re-added at the same index.
		childCount = switcher.getChildCount();
		
	}
	
	public ViewSwitcher getSwitcher() {
		return switcher;
	}
	
	public void showScreen(int screen, int offset) {
		loadImage(screen, false);
		switcher.setCurrentScreen(screen, offset);
	}
	
	public void setScreenListener(ScreenListener listener) {
		this.screenListener = listener;
	}
	
	
	public void setMarkerListener(GalleryMarker listener) {
		this.markerListener = listener;
	}
	
	
	private void loadImage(final int position, final Boolean isPreload) {
		loading = true;
		if (!isPreload) preloadAround(position);
		
		
		try {
	    	final View layout = switcher.getChildAt(position);		
			
        	final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);
        	final ImageViewTouch photo = (ImageViewTouch) layout.findViewById(R.id.photo);
        	if (photo.getDrawable() == null) {
        		progress.setVisibility(View.VISIBLE);
        	}
			
			// Created without a Looper, so it handles the message on the thread that called
			// loadImage, where the views can be changed.
			Handler h = new Handler() {
			        @Override
			        public void handleMessage(Message msg) {
			        	Bitmap bitmap = (Bitmap) msg.obj;
			        	if (bitmap != null) {
				        	photo.setImageBitmapReset(bitmap, 0, true);
				        	photo.setClickable(true);
				        	progress.setVisibility(View.GONE);
			        	} else if (!isPreload) {
			        		// A null bitmap of the page the user opened is retried once, as a
			        		// preload, so the neighbours are not replaced again. A failed preload
			        		// waits until the user opens its page.
			        		loadImage(position, true);
			        	}
			        	loading = false;
			        	
			        	// Preload the next image automatically
			        	if (!isPreload) {
			        		// Past the last page, getChildAt returns null. The call that follows
			        		// then throws inside its try and is caught, so nothing is loaded.
			        		loadImage(position+1, true);

			        		if ((position-1) > -1) {
			        			loadImage(position-1, true);
			        		}
			        	}			        	
			        }
			};
			    	
	    	ImageLoader.getInstance().loadAsync(folder + "imagenes", items.get(position).url, items.get(position).filename, h);
        } catch (Exception e) {
        	
        }
	    
	}
	
	
	private void preloadAround(int position) {
		if (position-1 >= 0) {
			View layout =  switcher.getChildAt(position-1);		
        	ImageViewTouch photo = (ImageViewTouch) layout.findViewById(R.id.photo);
			recycleView(photo, position-1);
		}
		if (position-2 >= 0) {
			View layout =  switcher.getChildAt(position-2);		
        	ImageViewTouch photo = (ImageViewTouch) layout.findViewById(R.id.photo);
			recycleView(photo, position-2);
		}
		// Pages ahead are re-inflated only below the last index. With childCount 5 and position 2,
		// pages 1, 0 and 3 are replaced but 4 is not.
		if (position+1 < childCount-1) {
			View layout =  switcher.getChildAt(position+1);		
        	ImageViewTouch photo = (ImageViewTouch) layout.findViewById(R.id.photo);
			recycleView(photo, position+1);
		}
		if (position+2 < childCount-1) {
			View layout =  switcher.getChildAt(position+2);		
        	ImageViewTouch photo = (ImageViewTouch) layout.findViewById(R.id.photo);
			recycleView(photo, position+2);
		}
		System.gc();		
	}
	
	private void recycleView(ImageViewTouch photo, int position) {
		// Removing the page and inflating a new one at the same index drops its ImageViewTouch and
		// bitmap while keeping every other page's index.
		switcher.removeViewAt(position);
		addScreen(position);
	}
	
	private void addScreen(int position) {
		View view;
		view = inflater.inflate(R.layout.image_zoom, null);
		switcher.addView(view, position);
	}
	
	public interface ScreenListener {
		void onScreenSwitched(int screen);
	}
	
	public interface GalleryMarker {
		
	}

}
