/*
 * Checks the map screens under Robolectric: MapActivity centred on one POI with its balloon, the
 * same screen with no POI, and OfflineMapActivity reading tiles from a copied sqlite archive.
 * Every screen is opened through open(), which first clears the active network. The MapView is
 * reached as the content frame's first child and is driven by touch events, overlay taps or
 * clicks. Started intents are read back from the activity's shadow.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.evsavel.guides.activities.MapActivity;
import com.evsavel.guides.activities.OfflineMapActivity;
import com.evsavel.guides.activities.PoiViewActivity;
import com.guides.evsavel.menorca.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowZoomButtonsController;

import unnamed.BalloonOverlay;
import unnamed.GuideDatabase;

@RunWith(DeviceRunner.class)
@Config(shadows = MapTest.ShadowZoom.class)
public class MapTest {

	/** Robolectric's zoom buttons build no controls; osmdroid enables them on every zoom. */
	@Implements(ZoomButtonsController.class)
	public static class ShadowZoom extends ShadowZoomButtonsController {
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}

	/**
	 * Clears the active network before the screen is built, so the activity is offline from
	 * onCreate on; a null poiId still puts the "poi_id" key, with a null value.
	 */
	private static <T extends MapActivity> T open(Class<T> screen, String poiId) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		return Guide.start(screen, new Intent(context, screen).putExtra("poi_id", poiId));
	}

	private static MapView map(MapActivity screen) {
		// Assumes the MapView is the first child of android.R.id.content; any other layout makes
		// this cast throw.
		return (MapView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void tap(MapActivity screen, float x, float y) {
		View window = screen.getWindow().getDecorView();
		// A down at time 0 and an up 50 ms later at the same point make one tap; idling the main
		// looper then runs what the touch handling posted, such as a view's click.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void mapOfAPoiOpensItsBalloonAndTheBalloonOpensThePoi() {
		MapActivity screen = open(MapActivity.class, "102");
		MapView map = map(screen);
		assertEquals("Faro de Favàritx", screen.getActionBar().getTitle());
		assertEquals(39.9976, map.getMapCenter().getLatitude(), 0.01);
		TextView title = (TextView) screen.findViewById(R.id.balloon_item_title);
		assertTrue(title.isShown());
		assertEquals("Faro de Favàritx", title.getText());
		// Four getParent() steps climb from the title to the balloon's root view, so any change in
		// the balloon layout's nesting breaks this line.
		View balloon = (View) title.getParent().getParent().getParent().getParent();
		int[] at = new int[2], mapAt = new int[2];
		balloon.getLocationInWindow(at);
		map.getLocationInWindow(mapAt);
		// In window coordinates the balloon must have a size and lie wholly inside the map,
		// horizontally here and vertically on the next line.
		assertTrue(balloon.getWidth() > 0 && at[0] >= mapAt[0] && at[0] + balloon.getWidth() <= mapAt[0] + map.getWidth());
		assertTrue(balloon.getHeight() > 0 && at[1] >= mapAt[1] && at[1] + balloon.getHeight() <= mapAt[1] + map.getHeight());
		title.getLocationInWindow(at);
		// Taps the title's centre through the window, so the balloon's own touch handling, not
		// performClick, has to start the screen for POI 102.
		tap(screen, at[0] + title.getWidth() / 2, at[1] + title.getHeight() / 2);
		assertEquals("102", shadowOf(screen).getNextStartedActivity().getStringExtra("poi_id"));

		BalloonOverlay<?> overlay = (BalloonOverlay<?>) map.getOverlays().get(0);
		// The first overlay holds nine items; onTap(0) moves the balloon to item 0, Cala
		// Macarella, which the click below opens as POI 101.
		assertEquals(9, overlay.size());
		overlay.onTap(0);
		assertEquals("Cala Macarella", title.getText());
		assertEquals("Playa", ((TextView) screen.findViewById(R.id.balloon_item_snippet)).getText());

		balloon.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PoiViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("101", next.getStringExtra("poi_id"));
		assertEquals("map", next.getStringExtra("from"));

		screen.findViewById(R.id.close_img_button).performClick();
		assertFalse(title.isShown());
	}

	@Test
	public void mapWithoutPoiShowsTheDestinationAndOfflineMapReadsTheTilesArchive() throws Exception {
		MapActivity screen = open(MapActivity.class, null);
		assertEquals("Menorca", screen.getActionBar().getTitle());
		assertEquals(39.95, map(screen).getMapCenter().getLatitude(), 0.05);
		// Without a POI the balloon title may not exist at all; either absent or not shown passes.
		assertFalse(screen.findViewById(R.id.balloon_item_title) != null && screen.findViewById(R.id.balloon_item_title).isShown());

		// Storage is mounted and the archive is copied to tilesDbPath() before the offline screen
		// is opened; Files.copy fails if a file already sits there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File tiles = new File(new GuideDatabase(RuntimeEnvironment.getApplication()).open().tilesDbPath());
		Files.copy(new File("stubs/server/files/77_extra_ipad/77_tiles.sqlite").toPath(), tiles.toPath());
		OfflineMapActivity offline = open(OfflineMapActivity.class, "301");
		MapTileProviderBase provider = map(offline).getTileProvider();
		// Tile at zoom 12, x 2094, y 1552. getMapTile may return null while the tile is still
		// loading, so it is polled every 50 ms up to 100 times, about five seconds, before the
		// final check.
		MapTile tile = new MapTile(12, 2094, 1552);
		for (int i = 0; i < 100 && provider.getMapTile(tile) == null; i++) {
			Thread.sleep(50);
		}
		assertTrue(provider.getMapTile(tile) != null);
		assertEquals("Camping Son Bou", ((TextView) offline.findViewById(R.id.balloon_item_title)).getText());
	}
}
