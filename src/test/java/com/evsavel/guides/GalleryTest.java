/*
 * Checks the photo grid and the swipeable photo pager against the guide installed before each
 * test, with photos fetched from GuideServer on port 8089. Image loads run off the main thread, so
 * each test polls with await, which sleeps and drains the main looper until a condition holds. The
 * helpers reach the ViewSwitcher inside photo_content and the ImageViewTouch on one of its pages.
 * They also feed synthetic touch sequences and run frames so that scroll snaps and zoom animations
 * finish before positions and scales are checked. device must run before each test so that every
 * test starts from a freshly installed guide and a reset image loader.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavel.guides.activities.GalleryActivity;
import com.evsavel.guides.activities.GalleryListActivity;
import com.evsavel.guides.activities.PoiViewActivity;
import com.evsavel.guides.gallery.ImageViewTouch;
import com.evsavel.guides.gallery.ViewSwitcher;
import com.guides.evsavel.menorca.R;

import java.io.File;
import java.net.ResponseCache;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.GuideServer;
import unnamed.GuideDatabase;
import unnamed.ImageGalleryAdapter;
import unnamed.ImageLoader;

/** The gallery grid and the photo pager on the shipped guide; photos come from the stand-in server. */
@RunWith(DeviceRunner.class)
public class GalleryTest {

	@Before
	public void device() throws Exception {
		// The server starts before the guide is installed, and stopServer shuts it again after
		// each test so that the next test can bind port 8089 afresh.
		GuideServer.start(8089);
		Guide.device();
	}

	@After
	public void stopServer() {
		GuideServer.stop();
	}

	/**
	 * Polls up to 300 times with 20 ms sleeps, about 6 s, and drains the main looper after each
	 * sleep so that results posted by background loads get delivered. The condition is checked
	 * before the first sleep, so one that already holds returns at once. The final assert fails
	 * the test on timeout.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static Bitmap bitmap(ImageView view) {
		// Yields null rather than throwing when the view has no drawable or a drawable that is not
		// a BitmapDrawable, so it can be polled while a load is still pending.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static ActivityController<GalleryActivity> pager(String position, String from, String poiId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
		// setup drives the activity through create, start and resume. All three extras are
		// strings, and a null position is passed as is, as the POI test does with its null
		// position and a poi_id.
		return Robolectric.buildActivity(GalleryActivity.class, intent.putExtra("position", position).putExtra("from", from).putExtra("poi_id", poiId)).setup();
	}

	private static ViewSwitcher switcher(Activity screen) {
		// The switcher is the first child of photo_content, and each of its children is one page,
		// so photo(screen, 1) is the image on the second page.
		return (ViewSwitcher) ((ViewGroup) screen.findViewById(R.id.photo_content)).getChildAt(0);
	}

	private static ImageViewTouch photo(Activity screen, int index) {
		return (ImageViewTouch) switcher(screen).getChildAt(index).findViewById(R.id.photo);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Lets the clock run and draws, so that a snap or an animated zoom can finish. */
	private static void frames(Activity screen) {
		// Runs 150 steps of 16 ms, about 2.4 s of looper time, and draws the whole decor view
		// after each step, so that views which advance a scroll or animation while drawing get to
		// move frame by frame.
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 150; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			screen.getWindow().getDecorView().draw(canvas);
		}
	}

	private static void touch(Activity screen, float[] xs, long ms) {
		// The gesture always goes to the photo on the page the switcher currently shows.
		ImageViewTouch photo = photo(screen, switcher(screen).currentScreen);
		// xs needs at least two entries, because the time step divides by xs.length - 1 and would
		// divide by zero with one point.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			// The first point is the press, the last is the release and every point between is a
			// move, all at y 200.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Event times are spread evenly over ms. Five points over 40 ms fall at t, t+10, t+20,
			// t+30 and t+40, so 200 px in 40 ms is a fast fling, while 40 px over 1000 ms is a
			// slow drag.
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / (xs.length - 1), action, xs[i], 200, 0));
		}
	}

	@Test
	public void gridShowsEveryThumbnailAndATapOpensThePagerThere() throws Exception {
		GalleryListActivity screen = Guide.start(GalleryListActivity.class, new Intent(RuntimeEnvironment.getApplication(), GalleryListActivity.class));
		GridView grid = (GridView) screen.findViewById(R.id.gridview);
		for (int i = 0; i < 6; i++) {
			final int cell = i;
			// Each of the six cells is awaited on its own: all six children exist, the thumbnail
			// has a bitmap and the per-cell progreso spinner is hidden.
			await(() -> grid.getChildCount() == 6 && bitmap((ImageView) grid.getChildAt(cell).findViewById(R.id.image_thumb)) != null
					&& grid.getChildAt(cell).findViewById(R.id.progreso).getVisibility() == View.GONE);
			// Thumbnails in the grid are 80 px wide.
			assertEquals(80, bitmap((ImageView) grid.getChildAt(i).findViewById(R.id.image_thumb)).getWidth());
			assertEquals(View.GONE, grid.getChildAt(i).findViewById(R.id.progreso).getVisibility());
		}
		// The screen-wide progress indicator is gone once the grid is filled.
		assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());

		// Tapping cell 2 must pass its position as the string "2", with from set to "general".
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("position"));
		assertEquals("general", next.getStringExtra("from"));
	}

	@Test
	public void leavingTheGridBeforeItsPhotosAreReadBindsNothing() {
		// A paused executor keeps the activity's AsyncTasks from running until runAll, so the test
		// decides when the background part runs.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<GalleryListActivity> controller = Robolectric.buildActivity(GalleryListActivity.class).create();
		// runAll finishes the background reading, but its result is only posted to the main
		// looper. Destroying the activity before draining the looper makes that result arrive
		// after onDestroy, and the grid must then stay without an adapter.
		background.runAll();
		controller.destroy();
		ShadowLooper.idleMainLooper();
		assertNull(((GridView) controller.get().findViewById(R.id.gridview)).getAdapter());
	}

	@Test
	public void aRecycledCellShowsOnlyItsNewPicture() throws Exception {
		GuideDatabase db = new GuideDatabase(RuntimeEnvironment.getApplication()).open();
		// The adapter is built directly over the database pictures, with an empty string for its
		// third argument and the guide cache directory.
		ImageGalleryAdapter adapter = new ImageGalleryAdapter(RuntimeEnvironment.getApplication(), db.getPictures(), "", db.cacheDirectory());
		ShadowLooper.idleMainLooper();
		// A null convertView makes the adapter inflate a fresh cell and start loading picture 0
		// into it.
		View cell = adapter.getView(0, null, null);
		ImageView thumb = cell.findViewById(R.id.image_thumb);
		// Waits up to about 6 s until the main looper holds a pending task, meaning the load of
		// picture 0 has posted its result.
		for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		// The cell now shows the second picture, and the load of the first ends late.
		adapter.getView(1, cell, null);
		// runOneTask runs the oldest queued task, the late result of picture 0. The cell now
		// belongs to picture 1, so the thumbnail must stay empty and its spinner visible.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertNull(bitmap(thumb));
		assertEquals(View.VISIBLE, cell.findViewById(R.id.progreso).getVisibility());
		// Only the load of picture 1 may fill the reused cell, and it hides the spinner when it
		// does.
		await(() -> bitmap(thumb) != null);
		assertEquals(View.GONE, cell.findViewById(R.id.progreso).getVisibility());
	}

	@Test
	public void loadsLeaveNoFileOpen() throws Exception {
		// The guide folder is the cache directory plus "imagenes/". One file placed there lets the
		// loader take picture 1 from disk.
		File folder = new File(new GuideDatabase(RuntimeEnvironment.getApplication()).cacheDirectory() + "imagenes/");
		folder.mkdirs();
		Files.copy(new File("stubs/server/files/77_extra_ipad/imagenes/foto_1.jpg").toPath(), new File(folder, "foto_1.jpg").toPath());
		// Counts this process's open descriptors through /proc/self/fd, which exists only on
		// Linux.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			// Each a new picture for the memory cache: one from the folder, one downloaded.
			assertNotNull(ImageLoader.getInstance().loadBitmap("http://bundles.example/imagenes/foto_1.jpg?" + i, folder.getPath(), "foto_1.jpg"));
			// The "?" + i suffix makes each URL new to the memory cache, so all 40 calls really
			// read a file or download.
			assertNotNull(ImageLoader.getInstance().loadBitmap("http://bundles.example/imagenes/foto_2.jpg?" + i, "", ""));
		}
		// After 40 loads fewer than 10 extra descriptors may be open, so holding even one
		// descriptor per load would fail the test.
		assertTrue(new File("/proc/self/fd").list().length - before < 10);
	}

	@Test
	public void aPhotoThatCanNotBeLoadedIsAskedForAFewTimesOnly() throws Exception {
		// Picture 1 is pointed at a file the server does not have, so every load of it fails.
		new GuideDatabase(RuntimeEnvironment.getApplication()).open().execute("UPDATE pictures SET url='http://bundles.example/imagenes/gone.jpg', filename='gone.jpg' WHERE id=1");
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// listen records the path of every request made through the app's URL connections.
		Guide.listen((uri, method, headers) -> asked.add(uri.getPath()));
		try {
			// The pager opens on position 0, the broken picture.
			pager("0", "general", null);
			await(() -> asked.contains("/imagenes/gone.jpg"));
			// After the first request, about 0.5 s passes before the count is taken. The count
			// must then stay the same through another roughly 0.5 s of draining, and be at most 4.
			Thread.sleep(500);
			ShadowLooper.idleMainLooper();
			int count = Collections.frequency(asked, "/imagenes/gone.jpg");
			for (int i = 0; i < 25; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(count, Collections.frequency(asked, "/imagenes/gone.jpg"));
			assertTrue(count <= 4);
		} finally {
			// The default ResponseCache is cleared even on failure, so the listener does not
			// outlive this test.
			ResponseCache.setDefault(null);
		}
	}

	@Test
	public void pagerShowsThePhotoFromTheGuideFolderElseItsUrlAndATapOpensItsPoi() throws Exception {
		File folder = new File(new GuideDatabase(RuntimeEnvironment.getApplication()).cacheDirectory() + "imagenes/");
		folder.mkdirs();
		// The thumbnail is copied under the name foto_2.jpg, so the page that takes it from the
		// folder shows an 80 px image. A page with no local file downloads the full 320 px
		// picture, so the widths show which source was used.
		Files.copy(new File("stubs/server/files/77_extra_ipad/imagenes/foto_2_thumb.jpg").toPath(), new File(folder, "foto_2.jpg").toPath());
		GalleryActivity screen = pager("1", "general", null).get();
		// Position "1" is the second picture, and the counter counts from 1, giving "2 de 6".
		assertEquals("2 de 6", text(screen, R.id.cant_pics));
		assertEquals("Jordi C.", text(screen, R.id.user_name));
		assertEquals("Faro de Favàritx", text(screen, R.id.poi_name));
		assertTrue(((ImageView) screen.findViewById(R.id.user_avatar)).getDrawable() != null);
		await(() -> bitmap(photo(screen, 1)) != null && bitmap(photo(screen, 2)) != null);
		assertEquals(80, bitmap(photo(screen, 1)).getWidth());
		assertEquals(320, bitmap(photo(screen, 2)).getWidth());

		// click_layer on this page opens PoiViewActivity for the picture's POI, 102.
		screen.findViewById(R.id.click_layer).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PoiViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("102", next.getStringExtra("poi_id"));
	}

	@Test
	public void swipesMoveTheCounterAndThePositionSurvivesRotation() throws Exception {
		// The pager starts at index 4, the fifth of six pictures.
		ActivityController<GalleryActivity> controller = pager("4", "general", null);
		GalleryActivity screen = controller.get();
		ViewSwitcher switcher = switcher(screen);
		await(() -> bitmap(photo(screen, 4)) != null);
		// Each page is one switcher width wide, so page n rests at scrollX = n * width.
		int width = switcher.getWidth();

		// A leftward fling of 200 px in 40 ms moves to page 5 and snaps to 5 * width.
		touch(screen, new float[]{250, 200, 150, 100, 50}, 40);
		frames(screen);
		assertEquals(5, switcher.currentScreen);
		assertEquals(5 * width, switcher.getScrollX());
		assertEquals("6 de 6", text(screen, R.id.cant_pics));
		assertEquals("Monte Toro", text(screen, R.id.poi_name));
		screen.findViewById(R.id.click_layer).performClick();
		// On this page a tap on click_layer starts no activity.
		assertNull(shadowOf(screen).getNextStartedActivity());

		// A slow 40 px drag to the right moves the content while the finger is down, but it is too
		// short to change page, so frames snaps it back to page 5.
		touch(screen, new float[]{100, 110, 120, 130, 140}, 1000);
		assertTrue(switcher.getScrollX() < 5 * width);
		frames(screen);
		assertEquals(5 * width, switcher.getScrollX());
		assertEquals("6 de 6", text(screen, R.id.cant_pics));

		// Switching to landscape keeps the same activity instance, and both the page and the
		// counter survive. The scroll is rechecked against the new width, since the width changes
		// with the orientation.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertTrue(screen == controller.get());
		ShadowLooper.idleMainLooper();
		assertEquals("6 de 6", text(screen, R.id.cant_pics));
		assertEquals(5, switcher.currentScreen);
		assertEquals(5 * switcher.getWidth(), switcher.getScrollX());

		// A rightward fling goes back one page, to the fifth picture.
		touch(screen, new float[]{50, 100, 150, 200, 250}, 40);
		frames(screen);
		assertEquals("5 de 6", text(screen, R.id.cant_pics));
		assertEquals("Hotel del Almirante", text(screen, R.id.poi_name));
	}

	@Test
	public void fromAPoiWithoutSdCardThePagerShowsItsPicturesAndDoubleTapZoomsInStepsAndBack() throws Exception {
		// With the SD card removed, the loader is re-initialised so that its init runs without the
		// card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Guide.newLoader();
		// With from set to "poi", poi_id 301 and no position, the pager shows that POI's three
		// pictures and starts on the first.
		GalleryActivity screen = pager(null, "poi", "301").get();
		assertEquals("1 de 3", text(screen, R.id.cant_pics));
		assertEquals("Entrada del camping", text(screen, R.id.poi_name));
		assertEquals(0, switcher(screen).currentScreen);
		await(() -> bitmap(photo(screen, 0)) != null && photo(screen, 0).getWidth() > 0);
		assertEquals(320, bitmap(photo(screen, 0)).getWidth());

		// Each pass is a double tap at (160, 200): two press-and-release pairs, the second press
		// 150 ms after the first. Successive double taps step the scale from 1 to 2, then to 3,
		// then back to 1.
		for (float scale : new float[]{2, 3, 1}) {
			long t = SystemClock.uptimeMillis();
			ImageViewTouch photo = photo(screen, 0);
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 200, 0));
			photo.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 160, 200, 0));
			photo.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 160, 200, 0));
			frames(screen);
			assertEquals(scale, photo.getScale(), 0.01);
		}
	}
}
