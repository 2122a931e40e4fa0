package com.evsavel.guides.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import unnamed.GuideDatabase;
import unnamed.TrackerHelper;

/**
 * Home screen opened by SplashActivity: one button per section and, while the guide is online,
 * one that downloads the offline guide.
 */
public class MainActivity extends EvsavelActivity {

	private GuideDatabase database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		database = new GuideDatabase(this);
		database.open();
		getActionBar().setTitle(database.getGuideTitle());

		open(R.id.btn_pois, PoisCategorySelectActivity.class);
		open(R.id.btn_gallery, GalleryListActivity.class);
		open(R.id.btn_inapps, InappListActivity.class);
		open(R.id.btn_info, InfoActivity.class);

		findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				database.setDownloadStatus("downloading");
				v.setVisibility(View.GONE);
				startGuidesService();
			}
		});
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
		findViewById(R.id.btn_download).setVisibility(database.getDownloadStatus().equals("online") ? View.VISIBLE : View.GONE);
		TrackerHelper.trackScreen(this, "/home");
	}
}
