/*
 * Full-screen photo viewer. onCreate opens the database and loads either all pictures, opening at
 * the passed index, or one POI's pictures, opening at the first. The current index is saved in the
 * "gallery_pos" preference. loadPosition attaches the pager's switcher and shows that index.
 * Swipes update the preference and the captions, and a configuration change reloads from the
 * preference. Tapping a photo linked to a POI opens that POI.
 */
package com.evsavel.guides.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import java.util.ArrayList;

import unnamed.GalleryPager;
import unnamed.GuideDatabase;
import unnamed.ImageItem;
import unnamed.PreferencesUtils;
import unnamed.TrackerHelper;

public class GalleryActivity extends EvsavelActivity implements View.OnClickListener {

	private String position = "", poiId, from;


	private ArrayList<ImageItem> photos;
	private GalleryPager photoAdapter;
	private GuideDatabase dataSource;
	private Boolean isSelection = false, firstLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_item);

		final Bundle extras = getIntent().getExtras();
		if (TextUtils.isEmpty(position)) {
			// The index arrives as a string and stays one until parsed in loadPosition.
			position = extras.getString("position");
		}

		from = extras.getString("from");
		dataSource = new GuideDatabase(this);
		dataSource.open();
		// The "from" extra must be present. Any value other than "general" is treated as a POI
		// gallery that needs "poi_id".
		if (from.equals("general")) {
			photos = dataSource.getPictures();
		} else {
			poiId = extras.getString("poi_id");
			isSelection = extras.getBoolean("is_selection");
			photos = dataSource.getPoiPictures(poiId);
			// POI galleries always open at their first photo.
			position = "0";
		}
		// The saved index is what onConfigurationChanged restores.
		PreferencesUtils.putString(this, "gallery_pos", position);
		photoAdapter = new GalleryPager(this, photos, dataSource.cacheDirectory());
		loadPosition(position);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadPosition(PreferencesUtils.getString(this, "gallery_pos", "0"));
	}

	private void loadPosition(final String position) {
		final ViewGroup group = (ViewGroup) findViewById(R.id.photo_content);
		// The switcher is added only once, so reloading after a configuration change reuses the
		// one already in the container.
		if (group.getChildCount() == 0) {
			group.addView(photoAdapter.getSwitcher());
		}
		// The index string must parse as an int within the photo list.
		showPhoto(Integer.parseInt(position));

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The pager gets the current screen width in pixels along with the index.
		photoAdapter.showScreen(Integer.parseInt(position), metrics.widthPixels);

		// Listeners are set on the first load only, so later reloads do not register them again.
		if (firstLoad) {
			firstLoad = false;

			photoAdapter.setMarkerListener(new GalleryPager.GalleryMarker() {});

			photoAdapter.setScreenListener(new GalleryPager.ScreenListener() {

				@Override
				public void onScreenSwitched(final int index) {
					// Stores each new index so a later configuration change returns to it.
					PreferencesUtils.putString(getApplicationContext(), "gallery_pos", index + "");
					showPhoto(index);
				}
			});
		}

	}

	/**
	 * Sends a screen path for the photo, then fills the captions. For example, index 2 of 10
	 * photos shows "3 of 10", because position + 1 is added as numbers before the text is
	 * appended.
	 */
	private void showPhoto(final int position) {

		//Send Tracker
		if (from.equals("general")) {
			TrackerHelper.trackScreen(this, "/foto/galeria/" + position);
		} else {
			if (isSelection) {
				TrackerHelper.trackScreen(this, "/rincon_selection/foto/" + poiId + "/" + position);
			} else {
				TrackerHelper.trackScreen(this, "/rincon/foto/" + poiId + "/" + position);
			}
		}


		final ImageItem photo = photos.get(position);

		((TextView) findViewById(R.id.cant_pics)).setText(position + 1 + " " + getString(R.string.of) + " " + photos.size());
		((ImageView) findViewById(R.id.user_avatar)).setImageDrawable(photo.avatar);
		((TextView) findViewById(R.id.user_name)).setText(photo.userName);
		((TextView) findViewById(R.id.poi_name)).setText(photo.title);

		// Only photos with a POI id are clickable. Otherwise the listener is cleared so an earlier
		// photo's tag cannot open.
		if (photo.poiId.length() > 0) {
			findViewById(R.id.click_layer).setTag(photo);
			findViewById(R.id.click_layer).setOnClickListener(this);
		} else {
			findViewById(R.id.click_layer).setOnClickListener(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLocale();
	}

	@Override
	public void onDestroy() {
		// The database is closed before the activity's own teardown.
		dataSource.close();
		super.onDestroy();
	}

	@Override
	public void onClick(final View v) {
		final ImageItem item = (ImageItem) v.getTag();

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), PoiViewActivity.class);
		intent.putExtra("poi_id", item.poiId);
		startActivity(intent);
	}
}
