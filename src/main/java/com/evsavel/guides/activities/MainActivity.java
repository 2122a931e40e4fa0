/*
 * Builds the home screen, opens the guide database for the activity's lifetime and wires four
 * buttons to their screens. The download button first checks the network and external storage,
 * then marks the database status "downloading", hides itself and starts the guide service.
 * DownloadServiceReceiver undoes that on a bundle error: it sets the status back to "online" and
 * shows the button again. onResume reads the stored status each time, so the button shows only
 * while the status is "online" and stays hidden during or after a download.
 */
package com.evsavel.guides.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import unnamed.GuideDatabase;
import unnamed.NetworkUtils;
import unnamed.TrackerHelper;

/**
 * Home screen opened by SplashActivity: one button per section and, while the guide is online,
 * one that downloads the offline guide. The service's errors for that download are shown here and
 * give the button back.
 */
public class MainActivity extends EvsavelActivity {

	/**
	 * Opened in onCreate and kept open, because the click handler, the receiver and onResume all
	 * read or write the download status through it.
	 */
	private GuideDatabase database;
	/**
	 * One builder serves every showError call, which sets the title, button and message again
	 * before each show.
	 */
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Kept so that onDestroy unregisters the same instance that onCreate registered.
	 */
	private DownloadServiceReceiver downloadReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		database = new GuideDatabase(this);
		database.open();
		dialogBuilder = new AlertDialog.Builder(this);
		// Registered in onCreate and unregistered only in onDestroy, so errors are still heard
		// while another screen is on top of this one.
		registerDownloadReceiver();
		getActionBar().setTitle(database.getGuideTitle());

		open(R.id.btn_pois, PoisCategorySelectActivity.class);
		open(R.id.btn_gallery, GalleryListActivity.class);
		open(R.id.btn_inapps, InappListActivity.class);
		open(R.id.btn_info, InfoActivity.class);

		findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isOnline(MainActivity.this)) {
					// No network is checked before storage; either failure shows a dialog and
					// leaves both the status and the button as they were.
					showError(getString(R.string.oops_msg));
				} else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					showError(getString(R.string.sdcard_not_mounted));
				} else {
					// The status is set before the service starts, and onResume keeps the button
					// hidden for as long as the status stays "downloading".
					database.setDownloadStatus("downloading");
					v.setVisibility(View.GONE);
					startGuidesService();
				}
			}
		});
	}

	private void showError(String message) {
		dialogBuilder.setTitle(getString(R.string.oops));
		dialogBuilder.setPositiveButton("ok", null);
		dialogBuilder.setMessage(message);
		dialogBuilder.show();
	}

	public class DownloadServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			// Only the offline guide's errors are handled: the download stops and can be started again.
			if ("bundle".equals(intent.getStringExtra("object_type")) && "error".equals(intent.getStringExtra("type"))) {
				// A missing or empty message falls back to the generic text, so the dialog is
				// never blank.
				showError(message == null || message.length() == 0 ? getString(R.string.oops_msg) : message);
				database.setDownloadStatus("online");
				findViewById(R.id.btn_download).setVisibility(View.VISIBLE);
			}
		}
	}

	private void registerDownloadReceiver() {
		downloadReceiver = new DownloadServiceReceiver();
		registerGuidesServiceReceiver(downloadReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(downloadReceiver);
	}

	private void open(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), screen));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any status other than "online", such as "downloading" or "offline", hides the button.
		findViewById(R.id.btn_download).setVisibility(database.getDownloadStatus().equals("online") ? View.VISIBLE : View.GONE);
		TrackerHelper.trackScreen(this, "/home");
	}
}
