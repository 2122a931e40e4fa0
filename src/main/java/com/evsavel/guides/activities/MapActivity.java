/*
 * Opens the guide database, builds an osmdroid MapView whose tiles come from tileProvider, which
 * subclasses override, and lays a balloon overlay over every POI from getPois("", false). The
 * overlay reads that list by index through size and createItem, so both must use the same list.
 * With a known poi_id the map zooms to level 15 on that POI and opens its balloon after layout;
 * otherwise it fits the destination's span. The database is closed at the end of onCreate, so
 * later callbacks such as onBalloonTap must not use it.
 */
package com.evsavel.guides.activities;

import android.content.Intent;
import android.os.Bundle;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

import java.util.ArrayList;

import unnamed.BalloonOverlay;
import unnamed.GuideData;
import unnamed.GuideDatabase;

/**
 * The guide's POIs on a map of online tiles, centred on the POI of the "poi_id" extra with its
 * balloon open, else on the destination centre. A tap on a balloon opens its POI.
 */
public class MapActivity extends EvsavelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GuideDatabase database = new GuideDatabase(this);
		database.open();

		// 256 is the tile size in pixels given to osmdroid.
		MapView mapView = new MapView(this, 256, new DefaultResourceProxyImpl(this), tileProvider(database));
		mapView.setMultiTouchControls(true);
		setContentView(mapView);

		// This one list backs both the overlay items and the index search further down.
		final ArrayList<GuideData> pois = database.getPois("", false);
		final BalloonOverlay<OverlayItem> overlay = new BalloonOverlay<OverlayItem>(getResources().getDrawable(R.drawable.map_marker), mapView) {
			{
				// Runs in the initializer so the items exist before the overlay is added; populate
				// calls size and createItem, which read the captured pois list, already assigned.
				populate();
			}

			@Override
			protected OverlayItem createItem(int i) {
				GuideData poi = pois.get(i);
				// The POI id becomes the item's uid, which onBalloonTap sends on as the "poi_id"
				// extra.
				return new OverlayItem(poi.id, poi.name, poi.subcategory, point(poi));
			}

			@Override
			public int size() {
				return pois.size();
			}

			@Override
			protected void onBalloonTap(int index, OverlayItem item) {
				Intent intent = new Intent(MapActivity.this, PoiViewActivity.class);
				intent.putExtra("poi_id", item.getUid());
				// Tells PoiViewActivity that it was opened from the map.
				intent.putExtra("from", "map");
				startActivity(intent);
			}
		};
		mapView.getOverlays().add(overlay);

		// An unknown or missing poi_id gives a POI with an empty name.
		GuideData poi = database.getPoi(getIntent().getStringExtra("poi_id"));
		if (poi.name.length() > 0) {
			getActionBar().setTitle(poi.name);
			mapView.getController().setZoom(15);
			mapView.getController().setCenter(point(poi));
			// Every index whose id matches posts a tap of its own.
			for (int i = 0; i < pois.size(); i++) {
				if (pois.get(i).id.equals(poi.id)) {
					final int index = i;
					// The balloon is placed from the map's scroll, which the centre sets only once
					// the map has been laid out.
					mapView.post(new Runnable() {
						@Override
						public void run() {
							overlay.onTap(index);
						}
					});
				}
			}
		} else {
			getActionBar().setTitle(database.getGuideTitle());
			// Latitude, longitude and the span in degrees.
			ArrayList<String> center = database.getDestinationCenter();
			// zoomToSpan takes microdegrees: a span of "0.25" gives 250000, used for both latitude
			// and longitude.
			int span = (int) (Double.parseDouble(center.get(2)) * 1E6);
			mapView.getController().zoomToSpan(span, span);
			mapView.getController().setCenter(new GeoPoint(Double.parseDouble(center.get(0)), Double.parseDouble(center.get(1))));
		}
		// Closed here because everything the overlay needs is already in the pois list.
		database.close();
	}

	/**
	 * Online tiles; the database is open.
	 */
	protected MapTileProviderBase tileProvider(GuideDatabase database) {
		return new MapTileProviderBasic(getApplicationContext(), TileSourceFactory.MAPNIK);
	}

	/**
	 * Coordinates are stored as strings; a non-numeric one throws NumberFormatException here.
	 */
	private static GeoPoint point(GuideData poi) {
		return new GeoPoint(Double.parseDouble(poi.latitude), Double.parseDouble(poi.longitude));
	}
}
