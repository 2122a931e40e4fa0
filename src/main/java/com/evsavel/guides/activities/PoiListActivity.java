/*
 * Opens the guide database in onCreate, takes the category from the intent, and on every onResume
 * fills the list with a PoiListAdapter over getPois(category, false). The click listener indexes
 * the pois field, so it relies on the adapter showing that same list in the same order; onResume
 * replaces the list and the adapter together.
 */
package com.evsavel.guides.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import java.util.ArrayList;

import unnamed.GuideData;
import unnamed.GuideDatabase;
import unnamed.PoiListAdapter;
import unnamed.TrackerHelper;

/**
 * The POIs of the "category" extra (tosee, toeat, tosleep or favorites); a tap opens the POI.
 */
public class PoiListActivity extends EvsavelActivity {

	private GuideDatabase database;
	private String category;
	private ArrayList<GuideData> pois;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_list);

		database = new GuideDatabase(this);
		database.open();
		category = getIntent().getStringExtra("category");

		((ListView) findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getApplicationContext(), PoiViewActivity.class);
				// position indexes the list loaded by the most recent onResume.
				intent.putExtra("poi_id", pois.get(position).id);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume: favorites change in PoiViewActivity.
		pois = database.getPois(category, false);
		((ListView) findViewById(R.id.list)).setAdapter(new PoiListAdapter(this, pois));
		// The screen path carries the category, for example "/rincones/favorites"; a missing extra
		// gives "/rincones/null".
		TrackerHelper.trackScreen(this, "/rincones/" + category);
	}
}
