/*
 * Runs a local guide server on port 8089 before each test and stops it afterwards, then drives the
 * download as a user would. A test clicks the home screen's button, takes the recorded service
 * intent from the shadow application and runs the service by hand. It watches the broadcasts the
 * service sends, whose "type" extra last() reads, then checks the database status, the files on
 * disk and the screens that use them. The second test forces a storage failure and checks that the
 * home screen undoes the click.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.evsavel.guides.activities.GalleryListActivity;
import com.evsavel.guides.activities.MainActivity;
import com.evsavel.guides.activities.OfflineMapActivity;
import com.evsavel.guides.activities.PoiViewActivity;
import com.evsavel.guides.services.EvsavelGuidesService;
import com.guides.evsavel.menorca.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import stubs.GuideServer;
import unnamed.GuideDatabase;

/** The offline guide: its bundle downloaded by the service from the stand-in server and used from disk. */
@RunWith(DeviceRunner.class)
public class DownloadTest {
	private Application app;
	private GuideDatabase db;

	@Before
	public void device() throws Exception {
		GuideServer.start(8089);
		app = RuntimeEnvironment.getApplication();
		Guide.device();
		// open returns the database itself, so the call can be chained.
		db = new GuideDatabase(app).open();
	}

	@After
	public void stopServer() {
		GuideServer.stop();
	}

	@Test
	public void offlineGuideIsDownloadedAndUsedFromDisk() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The click only records the status and starts the service; nothing is downloaded until
		// the service is built below.
		home.findViewById(R.id.btn_download).performClick();
		assertEquals("downloading", db.getDownloadStatus());
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric does not run started services, so the service is built with the recorded
		// intent and startCommand runs the download.
		Robolectric.buildService(EvsavelGuidesService.class, started).create().startCommand(0, 1);
		// Waits until the last broadcast's type is "end".
		Guide.await(() -> "end".equals(last()));
		assertEquals("offline", db.getDownloadStatus());
		assertTrue(new File(db.tilesDbPath()).isFile());
		// After "end", the bundle's zip is no longer in the cache directory.
		assertFalse(new File(db.cacheDirectory(), "77_extra_ipad.zip").exists());

		// With the server stopped, the gallery's six thumbnails can only come from disk.
		GuideServer.stop();
		GalleryListActivity gallery = Robolectric.buildActivity(GalleryListActivity.class).setup().get();
		GridView grid = gallery.findViewById(R.id.gridview);
		Guide.await(() -> grid.getChildCount() == 6 && thumbnails(grid));

		// With no network, the POI's map button must open OfflineMapActivity.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PoiViewActivity poi = Robolectric.buildActivity(PoiViewActivity.class, new Intent().putExtra("poi_id", "101")).setup().get();
		poi.findViewById(R.id.map_button).performClick();
		assertEquals(OfflineMapActivity.class.getName(), shadowOf(poi).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeScreenShowsTheDownloadErrorsAndGivesTheButtonBack() throws Exception {
		// Registers almost no free space on external storage, so the service fails with the space
		// error checked below.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		View button = home.findViewById(R.id.btn_download);
		button.performClick();
		assertEquals(View.GONE, button.getVisibility());
		Robolectric.buildService(EvsavelGuidesService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Guide.await(() -> "error".equals(last()));
		Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("bundle", error.getStringExtra("object_type"));
		// The error is the only broadcast; none came before it.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertFalse(new File(db.cacheDirectory(), "77_extra_ipad.zip").exists());
		// Runs the receiver on the main looper before the dialog, status and button are checked.
		ShadowLooper.idleMainLooper();
		// The "_XXMB_" marker in the message is filled in with 0.
		assertEquals(app.getString(R.string.not_available_space).replace("_XXMB_", "0"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("online", db.getDownloadStatus());
		assertEquals(View.VISIBLE, button.getVisibility());

		// With storage unmounted, the click stops at the storage check: it shows that message,
		// starts no service and leaves the status and the button as they were.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		button.performClick();
		assertEquals(app.getString(R.string.sdcard_not_mounted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(null, shadowOf(app).getNextStartedService());
		assertEquals("online", db.getDownloadStatus());
		assertEquals(View.VISIBLE, button.getVisibility());
	}

	private String last() {
		int n = shadowOf(app).getBroadcastIntents().size();
		// The "type" extra of the most recent broadcast, or null if none has been sent yet.
		return n == 0 ? null : shadowOf(app).getBroadcastIntents().get(n - 1).getStringExtra("type");
	}

	private static boolean thumbnails(GridView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView thumb = grid.getChildAt(i).findViewById(R.id.image_thumb);
			// A thumbnail counts only once its drawable is a BitmapDrawable that holds a bitmap.
			if (!(thumb.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) thumb.getDrawable()).getBitmap() == null) {
				return false;
			}
		}
		return true;
	}
}
