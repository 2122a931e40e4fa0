/*
 * Checks the POI screens against the guide data present after Guide.install(): the category picker
 * with its counts, PoiListActivity rows, PoiViewActivity's fields, comments and action buttons,
 * and the favourites kept in GuideDatabase. Most tests call db() first, build a screen with
 * Robolectric, click a view by id and read the intent the activity started from its shadow.
 * Database changes are made before a screen is built, or are followed by pause().resume() where
 * the screen is expected to reload. Being offline is modelled by a null active NetworkInfo.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavel.guides.activities.GalleryActivity;
import com.evsavel.guides.activities.MapActivity;
import com.evsavel.guides.activities.OfflineMapActivity;
import com.evsavel.guides.activities.PoiListActivity;
import com.evsavel.guides.activities.PoiViewActivity;
import com.evsavel.guides.activities.PoisCategorySelectActivity;
import com.guides.evsavel.menorca.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.GuideDatabase;
import unnamed.ImageLoader;

@RunWith(DeviceRunner.class)
public class PoisTest {

	/**
	 * Installs the guide and initialises ImageLoader's shared instance before opening a
	 * GuideDatabase; tests call it even when they ignore the result, so that the screens find the
	 * data and can load images.
	 */
	private static GuideDatabase db() {
		Guide.install();
		ImageLoader.getInstance().init(RuntimeEnvironment.getApplication());
		return new GuideDatabase(RuntimeEnvironment.getApplication()).open();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static PoiViewActivity poi(String id, String from) {
		Intent i = new Intent().putExtra("poi_id", id);
		// A null "from" leaves the extra out entirely instead of putting it as null; setup() runs
		// create, start and resume before the activity is returned.
		return Robolectric.buildActivity(PoiViewActivity.class, from == null ? i : i.putExtra("from", from)).setup().get();
	}

	/**
	 * Returns null when nothing is queued; getNextStartedActivity also removes the intent it
	 * returns, so a later click reads only what it started, but an intent left over from an
	 * earlier action would be returned here instead.
	 */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void categoriesShowCountsAndOpenTheirLists() {
		GuideDatabase db = db();
		ActivityController<PoisCategorySelectActivity> c = Robolectric.buildActivity(PoisCategorySelectActivity.class).setup();
		PoisCategorySelectActivity a = c.get();
		// The installed data has three POIs in each of the three categories and no favourites; the
		// label stays "<n> lugares" even for 1, as the end of the test shows.
		assertEquals("3 lugares", text(a, R.id.btn_ver_number));
		assertEquals("3 lugares", text(a, R.id.btn_comer_number));
		assertEquals("3 lugares", text(a, R.id.btn_dormir_number));
		assertEquals("0 lugares", text(a, R.id.btn_fav_number));
		int[] buttons = { R.id.btn_ver, R.id.btn_comer, R.id.btn_dormir, R.id.btn_fav };
		String[] categories = { "tosee", "toeat", "tosleep", "favorites" };
		// Buttons and categories pair by index: button i must start PoiListActivity with
		// categories[i] as its "category" extra.
		for (int i = 0; i < buttons.length; i++) {
			Intent next = click(a, buttons[i]);
			assertEquals(PoiListActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(categories[i], next.getStringExtra("category"));
		}
		db.addFavorite("201");
		// The favourite count is read again on resume, so pausing and resuming picks up the
		// favourite added to the database meanwhile.
		c.pause().resume();
		assertEquals("1 lugares", text(a, R.id.btn_fav_number));
	}

	@Test
	public void categoryWithoutPoisHidesItsButton() {
		// With every 'toeat' row deleted, the btn_comer_btn view is GONE while the other two
		// categories keep theirs VISIBLE.
		db().execute("DELETE FROM pois WHERE category='toeat'");
		PoisCategorySelectActivity a = Robolectric.buildActivity(PoisCategorySelectActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.btn_comer_btn).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_ver_btn).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_dormir_btn).getVisibility());
	}

	@Test
	public void listShowsTheCategoryAndOpensAPoi() {
		// POI 302 (Albergue Sa Vinyeta) gets a special_id before the list opens, which the row
		// checks expect as a VISIBLE from_inapp badge on row 0.
		db().execute("UPDATE pois SET special_id='9' WHERE id='302'");
		PoiListActivity a = Guide.start(PoiListActivity.class, new Intent().putExtra("category", "tosleep"));
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// Rows are expected in this order, so index i lines up with names, ribbon and badge; the
		// ribbon shows only on Camping Son Bou, and getView with a null convertView inflates a
		// fresh row each time.
		String[] names = { "Albergue Sa Vinyeta", "Camping Son Bou", "Hotel del Almirante" };
		int[] ribbon = { View.INVISIBLE, View.VISIBLE, View.INVISIBLE };
		int[] badge = { View.VISIBLE, View.INVISIBLE, View.INVISIBLE };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.poi_name)).getText().toString());
			assertNotNull(((ImageView) row.findViewById(R.id.poi_image)).getDrawable());
			assertEquals(ribbon[i], row.findViewById(R.id.selection_ribbon).getVisibility());
			assertEquals(badge[i], row.findViewById(R.id.from_inapp).getVisibility());
		}
		View son = list.getAdapter().getView(1, null, list);
		assertEquals("1", ((TextView) son.findViewById(R.id.cant_experiences)).getText().toString());
		assertEquals("3", ((TextView) son.findViewById(R.id.cant_media)).getText().toString());
		// Position 1 and id 1 must start PoiViewActivity for "301", so the extra comes from the
		// row's POI and not from the click's position or id.
		list.performItemClick(son, 1, 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PoiViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("301", next.getStringExtra("poi_id"));
	}

	@Test
	public void favoritesListFollowsTheDatabaseOnResume() {
		GuideDatabase db = db();
		ActivityController<PoiListActivity> c = Robolectric.buildActivity(PoiListActivity.class, new Intent().putExtra("category", "favorites")).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list);
		// The favourites list starts empty and fills on pause().resume() after 103 is added,
		// showing that POI's name in the one row.
		assertEquals(0, list.getAdapter().getCount());
		db.addFavorite("103");
		c.pause().resume();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Naveta des Tudons", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.poi_name)).getText().toString());
	}

	@Test
	public void poiShowsItsDataAndComments() {
		db();
		PoiViewActivity a = poi("101", null);
		assertEquals("Cala Macarella", text(a, R.id.poi_name));
		assertEquals("Playa", text(a, R.id.category));
		// Photo labels are singular or plural by count: "1 foto" for 101, "3 fotos" for 301 below.
		assertEquals("1 foto", text(a, R.id.cant_pictures_text));
		assertNotNull(((ImageView) a.findViewById(R.id.poi_image)).getDrawable());
		// On this screen a hidden ribbon is GONE, while on a list row it is INVISIBLE.
		assertEquals(View.GONE, a.findViewById(R.id.selection_ribbon).getVisibility());
		ViewGroup comments = (ViewGroup) a.findViewById(R.id.experiences_container);
		// Each comment is inflated as one child of experiences_container: two for 101 and one for
		// 201.
		assertEquals(2, comments.getChildCount());
		View first = comments.getChildAt(0);
		assertEquals("marta_m", ((TextView) first.findViewById(R.id.user_name)).getText().toString());
		assertEquals("Agua transparente", ((TextView) first.findViewById(R.id.experience_title)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.experience_text)).getText().length() > 0);
		assertNotNull(((ImageView) first.findViewById(R.id.user_avatar)).getDrawable());

		PoiViewActivity eat = poi("201", null);
		assertEquals("971 000 201", text(eat, R.id.phone));
		assertEquals(1, ((ViewGroup) eat.findViewById(R.id.experiences_container)).getChildCount());
		assertEquals("3 fotos", text(poi("301", null), R.id.cant_pictures_text));
	}

	@Test
	public void favoriteButtonTogglesTheDatabaseAndItsColour() {
		GuideDatabase db = db();
		PoiViewActivity a = poi("102", null);
		View fav = a.findViewById(R.id.favorite_button);
		// Backgrounds are compared by ConstantState identity: drawables loaded from the same
		// resource share one ConstantState, so assertSame shows which resource the button now
		// uses.
		Object green = a.getResources().getDrawable(R.drawable.curved_green).getConstantState();
		Object gray = a.getResources().getDrawable(R.drawable.curved_gray).getConstantState();
		fav.performClick();
		assertTrue(db.isFavorite("102"));
		assertSame(green, fav.getBackground().getConstantState());
		// A freshly built screen for 102 reads the favourite from the database and starts green as
		// well.
		assertSame(green, poi("102", null).findViewById(R.id.favorite_button).getBackground().getConstantState());
		fav.performClick();
		assertFalse(db.isFavorite("102"));
		assertSame(gray, fav.getBackground().getConstantState());
	}

	@Test
	public void phoneAndBookingActions() {
		GuideDatabase db = db();
		PoiViewActivity eat = poi("201", null);
		// The dial intent carries the stored number as tel:<phone>, spaces included; for 201
		// url_button gives the same tel: data.
		Intent dial = click(eat, R.id.phone_action);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:971 000 201", dial.getData().toString());
		assertEquals("Llamar", text(eat, R.id.call_action));
		assertEquals("tel:971 000 201", click(eat, R.id.url_button).getData().toString());

		// 302's booking link opens with ACTION_VIEW, while 303 hides url_button as INVISIBLE.
		Intent book = click(poi("302", null), R.id.url_button);
		assertEquals(Intent.ACTION_VIEW, book.getAction());
		assertEquals("http://bundles.example/book/sa-vinyeta", book.getData().toString());
		assertEquals(View.INVISIBLE, poi("303", null).findViewById(R.id.url_button).getVisibility());

		// A booking value that is no link: the phone number is called instead.
		db.execute("UPDATE pois SET selection_book_url='www.sa-vinyeta.example' WHERE id='201'");
		PoiViewActivity noLink = poi("201", null);
		assertEquals("Llamar", text(noLink, R.id.call_action));
		assertEquals(Intent.ACTION_DIAL, click(noLink, R.id.url_button).getAction());
		// A selection POI without a booking link opens nothing and stays open.
		db.execute("UPDATE pois SET selection_book_url='' WHERE id='301'");
		// With checkActivities(true), Robolectric throws for an intent that no activity resolves,
		// so a null from click means nothing was started at all.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		PoiViewActivity selection = poi("301", null);
		assertNull(click(selection, R.id.url_button));
		assertFalse(selection.isFinishing());
	}

	@Test
	public void selectionPoiPlaysItsVideoAndNeedsTheNetwork() {
		db();
		PoiViewActivity a = poi("301", null);
		// 301 is a selection POI: ribbon and play button are VISIBLE, url_button opens its booking
		// link, and image_action opens a player URL with a query string after the video path.
		assertEquals(View.VISIBLE, a.findViewById(R.id.selection_ribbon).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play_video).getVisibility());
		assertEquals("http://bundles.example/book/son-bou", click(a, R.id.url_button).getData().toString());
		Intent video = click(a, R.id.image_action);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertTrue(video.getData().toString().startsWith("http://player.vimeo.com/video/1000301?"));

		// Offline, image_action starts nothing and shows an AlertDialog with the check_internet
		// text instead.
		offline();
		assertNull(click(a, R.id.image_action));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.check_internet), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void photosAndMapButtons() throws Exception {
		GuideDatabase db = db();
		PoiViewActivity a = poi("101", null);
		Intent gallery = click(a, R.id.photos_button);
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("poi", gallery.getStringExtra("from"));
		assertEquals("101", gallery.getStringExtra("poi_id"));
		Intent map = click(a, R.id.map_button);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("101", map.getStringExtra("poi_id"));

		// With download status "offline", mounted storage and no network, the map button still
		// opens MapActivity until a file exists at tilesDbPath(); an empty file created there is
		// enough to switch it to OfflineMapActivity.
		db.setDownloadStatus("offline");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		offline();
		assertEquals(MapActivity.class.getName(), click(poi("101", null), R.id.map_button).getComponent().getClassName());
		assertTrue(new File(db.tilesDbPath()).createNewFile());
		assertEquals(OfflineMapActivity.class.getName(), click(poi("101", null), R.id.map_button).getComponent().getClassName());

		// Reached from the map (from = "map"), the map button starts no new screen and finishes
		// this one.
		PoiViewActivity fromMap = poi("101", "map");
		assertNull(click(fromMap, R.id.map_button));
		assertTrue(fromMap.isFinishing());
	}

	@Test
	public void unknownPoiClosesTheScreen() {
		db();
		// An id with no POI row makes the screen finish during setup().
		assertTrue(poi("999", null).isFinishing());
	}
}
