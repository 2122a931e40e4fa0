/*
 * Grid of all guide pictures. onCreate opens the database, shows a spinner and starts
 * PhotoLoadTask. The task reads the pictures in the background, then on the main thread binds an
 * ImageGalleryAdapter and hides the spinner. Tapping a cell opens GalleryActivity with that index
 * as a string and "from" set to "general".
 */
package com.evsavel.guides.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import java.util.ArrayList;

import unnamed.GuideDatabase;
import unnamed.ImageGalleryAdapter;
import unnamed.ImageItem;
import unnamed.TrackerHelper;

public class GalleryListActivity extends EvsavelActivity {

	private GuideDatabase dataSource;
	private ImageGalleryAdapter adapter;
	private ArrayList<ImageItem> photos;
	private GridView grid;
	private ProgressBar progressBar;
	private PhotoLoadTask photoLoadTask;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gallery);
		photos = new ArrayList<ImageItem>();
		grid = (GridView) findViewById(R.id.gridview);
		dataSource = new GuideDatabase(this);
		dataSource.open();
		photos = new ArrayList<ImageItem>();
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setVisibility(View.VISIBLE);
		photoLoadTask = new PhotoLoadTask();
		photoLoadTask.execute(new String[]{""});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// setFlags replaces the earlier values rather than adding to them, so the intent
				// carries SINGLE_TOP and CLEAR_TOP.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Passed as a string because GalleryActivity reads and parses it as one.
				intent.putExtra("position", position + "");
				intent.putExtra("from", "general");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onDestroy() {
		// A load still running binds nothing: onPostExecute is not called for a cancelled task.
		photoLoadTask.cancel(false);
		dataSource.close();
		this.adapter = null;
		this.grid = null;
		
		System.gc();
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackerHelper.trackScreen(this, "/galeria");
	}

	/**
	 * doInBackground runs loadPhotos off the main thread; onPostExecute runs bindAdapter on it.
	 */
	class PhotoLoadTask extends AsyncTask<String, Void, Void> {
		private PhotoLoadTask() {}

		@Override
		protected Void doInBackground(final String... params) {
			return loadPhotos(params);
		}

		@Override
		protected void onPostExecute(final Void result) {
			bindAdapter(result);
		}

		protected Void loadPhotos(final String... params) {
			// Loads only while the list is still empty.
			if (photos.size() == 0) {
				photos = dataSource.getPictures();
			}
			return null;
		}

		protected void bindAdapter(final Void result) {
			// Runs on the main thread after loadPhotos, unless onDestroy cancelled the task and
			// closed the database first.
			adapter = new ImageGalleryAdapter(GalleryListActivity.this, photos, dataSource.getDownloadStatus(), dataSource.cacheDirectory());
			grid.setAdapter(adapter);
			progressBar.setVisibility(View.GONE);
		}
	}
}
