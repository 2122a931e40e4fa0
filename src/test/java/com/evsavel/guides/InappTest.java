/*
 * Tests the in-app guides: the list, one guide's page, its download through EvsavelGuidesService
 * and the import of its JSON. The guide API runs over https against GuideServer. Each test
 * installs the guide and opens the database, and most first call sync, which imports the in-app
 * list through InappAdApi and waits for its success message. Robolectric only records the services
 * that screens start, so runService builds and starts EvsavelGuidesService from the recorded
 * intent. Download progress is read back from the GUIDES_DOWNLOAD_UPDATE broadcasts, filtered by
 * object_id.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavel.guides.activities.InappListActivity;
import com.evsavel.guides.activities.InappViewActivity;
import com.evsavel.guides.services.EvsavelGuidesService;
import com.guides.evsavel.menorca.R;

import java.io.File;
import java.net.ResponseCache;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.GuideServer;
import unnamed.GuideData;
import unnamed.GuideDatabase;
import unnamed.InappAdApi;

/** In-app guides against the stand-in guide server: the list, one guide, its download and import. */
// The guide API is https: the JDK's TLS on both ends.
@RunWith(DeviceRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InappTest {
	private Application app;
	private GuideDatabase db;

	@Before
	public void device() throws Exception {
		GuideServer.start(8089);
		app = RuntimeEnvironment.getApplication();
		Guide.device();
		db = new GuideDatabase(app).open();
	}

	@After
	public void stopServer() {
		// A listener set with Guide.listen would otherwise see later tests' requests.
		ResponseCache.setDefault(null);
		GuideServer.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listShowsTheFreeInappsAndOpensOne() throws Exception {
		// Guide id 78 gets an empty answer, so the list shows its alert and gets no adapter.
		db.execute("UPDATE guide_info SET guide_id='78'");
		ActivityController<InappListActivity> controller = Robolectric.buildActivity(InappListActivity.class).setup();
		InappListActivity screen = controller.get();
		ListView list = screen.findViewById(R.id.list);
		View alert = screen.findViewById(R.id.alert);
		idle(1000);
		assertEquals(View.VISIBLE, alert.getVisibility());
		assertNull(list.getAdapter());
		// Its download receiver takes no broadcasts from other apps.
		int receivers = 0;
		for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers()) {
			if (r.broadcastReceiver instanceof InappListActivity.DownloadServiceReceiver) {
				// Each registered receiver of this type must carry RECEIVER_NOT_EXPORTED, and
				// exactly one may be registered.
				assertEquals(Context.RECEIVER_NOT_EXPORTED, r.flags & Context.RECEIVER_NOT_EXPORTED);
				receivers++;
			}
		}
		assertEquals(1, receivers);

		db.execute("UPDATE guide_info SET guide_id='77'");
		// After the switch to guide 77, a pause and resume reloads the list until two in-apps are
		// stored and two rows are shown.
		controller.pause().resume();
		Guide.await(() -> db.getInApps("").size() == 2 && list.getChildCount() == 2);
		idle(300);
		assertEquals("Calas y faros del norte", text(list.getChildAt(0).findViewById(R.id.app_title)));
		assertEquals("2", text(list.getChildAt(1).findViewById(R.id.poi_number)));
		// In-app 3 is stored with its title even though only two rows are listed.
		assertEquals("Rutas a caballo", db.getInApp("3").title);
		// The alert of the empty answer stays under the list.
		View root = screen.getWindow().getDecorView();
		// The pixels drawn with the alert visible must equal those drawn with it hidden, so the
		// list covers the alert completely. NATIVE graphics is what makes the drawing real.
		Bitmap shown = draw(root);
		alert.setVisibility(View.GONE);
		assertTrue(shown.sameAs(draw(root)));
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(InappViewActivity.class.getName(), next.getComponent().getClassName());
		// Row 0 opens the guide page with inapp_id "1".
		assertEquals("1", next.getStringExtra("inapp_id"));
	}

	@Test
	public void anEmptyAnswerAfterTheStoredGuidesTakesTheirRowsAway() throws Exception {
		// sync stores the guides first, so the later empty answer for guide 78 must remove stored
		// rows, not only show nothing.
		sync();
		db.execute("UPDATE guide_info SET guide_id='78'");
		InappListActivity screen = Robolectric.buildActivity(InappListActivity.class).create().get();
		ListView list = screen.findViewById(R.id.list);
		Guide.await(() -> screen.findViewById(R.id.alert).getVisibility() == View.VISIBLE);
		assertNull(list.getAdapter());
	}

	@Test
	public void downloadImportsTheGuideAndShowsItDownloaded() throws Exception {
		sync();
		InappViewActivity screen = open("1");
		assertEquals("Calas y faros del norte", text(screen.findViewById(R.id.app_title)));
		assertEquals("3", text(screen.findViewById(R.id.poi_number)));
		assertEquals("Dos rincones de la costa norte y un bar para la vuelta.", text(screen.findViewById(R.id.inapp_description)));
		assertEquals("Laura G.", text(screen.findViewById(R.id.author_name)));
		assertEquals("Fotógrafa, recorre la costa norte a pie cada verano.", text(screen.findViewById(R.id.author_bio)));
		Guide.await(() -> bitmap(screen.findViewById(R.id.background_image)) && bitmap(screen.findViewById(R.id.author_avatar)));
		ViewGroup rows = screen.findViewById(R.id.inapps_rows_containter);
		// No POI rows are shown before the guide is downloaded.
		assertEquals(0, rows.getChildCount());

		screen.findViewById(R.id.download_button_green).performClick();
		// The click records the status "downloading" at once, before the service runs.
		assertEquals("downloading", db.getInAppStatus("1"));
		runService();
		Guide.await(() -> screen.findViewById(R.id.downloaded_button_gray).getVisibility() == View.VISIBLE);
		List<String> sent = broadcasts("1");
		assertEquals("starting", sent.get(0));
		// The broadcast type for this guide comes first as "starting", and its last four must be
		// progress, unzip, finish and end, in that order.
		assertEquals(Arrays.asList("progress", "unzip", "finish", "end"), sent.subList(sent.size() - 4, sent.size()));
		assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress());
		assertEquals(View.GONE, screen.findViewById(R.id.download_button_green).getVisibility());
		assertEquals("downloaded", db.getInAppStatus("1"));
		assertEquals(3, rows.getChildCount());
		View row = rows.getChildAt(0);
		assertEquals("Cala Pregonda", text(row.findViewById(R.id.poi_name)));
		assertEquals("2", text(row.findViewById(R.id.cant_experiences)));
		assertEquals("2", text(row.findViewById(R.id.cant_media)));
		assertTrue(bitmap(row.findViewById(R.id.poi_image)));
		// Imported POIs 901 and 903 are marked special, and POI 901 brings two comments and two
		// pictures.
		assertTrue(find(db.getPois("tosee", false), "901").special);
		assertTrue(find(db.getPois("toeat", false), "903").special);
		assertEquals(2, db.getComments("901").size());
		assertEquals(2, db.getPoiPictures("901").size());
	}

	@Test
	public void aBundleWithoutItsGuideFileIsNotShownDownloaded() throws Exception {
		sync();
		InappViewActivity screen = open("2");
		screen.findViewById(R.id.download_button_green).performClick();
		runService();
		Guide.await(() -> broadcasts("2").contains("end"));
		assertTrue(broadcasts("2").contains("finish"));
		// Although finish and end are broadcast, a bundle without its guide file resets the status
		// to "", and the green download button stays.
		assertEquals("", db.getInAppStatus("2"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, screen.findViewById(R.id.downloaded_button_gray).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.download_button_green).getVisibility());
	}

	@Test
	public void aRestartWithTheGuideAndAnInappOnDiskUnzipsBoth() throws Exception {
		sync();
		for (String bundle : new String[]{"77_extra_ipad.zip", "1001_inapp_es.zip"}) {
			// Both bundles are written whole into the cache directory, and both statuses are set
			// to "downloading", as if a run had stopped before unzipping.
			byte[] zip = new URL("http://bundles.example/" + bundle).openStream().readAllBytes();
			Files.write(new File(db.cacheDirectory(), bundle).toPath(), zip);
		}
		db.setDownloadStatus("downloading");
		db.setInAppStatus("downloading", "1");
		// Creating the service alone finishes both, without a start command. The guide ends
		// "offline" and the in-app "downloaded", the tiles database exists and the in-app zip is
		// removed.
		Robolectric.buildService(EvsavelGuidesService.class).create();
		Guide.await(() -> "offline".equals(db.getDownloadStatus()) && "downloaded".equals(db.getInAppStatus("1")));
		assertEquals(2, db.getComments("901").size());
		assertTrue(new File(db.tilesDbPath()).isFile());
		assertFalse(new File(db.cacheDirectory(), "1001_inapp_es.zip").exists());
	}

	@Test
	public void downloadOfflineOrWithoutSdCardSaysWhy() throws Exception {
		sync();
		InappViewActivity screen = open("1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.findViewById(R.id.download_button_green).performClick();
		// Without an SD card the click shows sdcard_not_mounted. With the card back but no active
		// network, it shows oops_msg. In neither case is a service started or the status changed.
		assertEquals(app.getString(R.string.sdcard_not_mounted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.download_button_green).performClick();
		assertEquals(app.getString(R.string.oops_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("", db.getInAppStatus("1"));
	}

	@Test
	public void pauseStopsTheServiceAndResumeContinuesFromTheBytesOnDisk() throws Exception {
		sync();
		InappViewActivity screen = open("1");
		TextView button = screen.findViewById(R.id.download_button_green);
		button.performClick();
		assertNotNull(shadowOf(app).getNextStartedService());
		// Reporting the service as running makes the next click a pause rather than a new start.
		running(true);
		// The service had written 2000 bytes when the user pauses.
		byte[] zip = new URL("http://bundles.example/1001_inapp_es.zip").openStream().readAllBytes();
		// The first 2000 bytes of the bundle are written to the cache directory.
		Files.write(new File(db.cacheDirectory(), "1001_inapp_es.zip").toPath(), Arrays.copyOf(zip, 2000));
		button.performClick();
		assertEquals(EvsavelGuidesService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.resume_download), button.getText().toString());
		// Pausing stops the service and relabels the button resume_download, but the status stays
		// "downloading".
		assertEquals("downloading", db.getInAppStatus("1"));

		running(false);
		final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
		Guide.listen((uri, method, headers) -> {
			if (uri.getPath().endsWith(".zip") && method.equals("GET")) {
				// headers.get returns a list, so one request with a range header is recorded as
				// "[bytes=2000-]". The assert below requires exactly one such zip GET, resuming at
				// byte 2000.
				ranges.add("" + headers.get("Range"));
			}
		});
		button.performClick();
		runService();
		Guide.await(() -> "downloaded".equals(db.getInAppStatus("1")) && broadcasts("1").contains("end"));
		assertEquals(Arrays.asList("[bytes=2000-]"), ranges);
		assertEquals(2, db.getComments("901").size());
	}

	@Test
	public void aUrlAlreadyQueuedIsNotAddedTwice() throws Exception {
		sync();
		// Two in-app guides whose bundle is the same file.
		db.execute("UPDATE inapps SET pid='menorca.inapp.1001', status='downloading' WHERE id IN (1,2)");
		Robolectric.buildService(EvsavelGuidesService.class).create().startCommand(0, 1);
		Guide.await(() -> broadcasts("1").contains("end"));
		idle(300);
		// The shared URL is downloaded once. Guide 1 gets a single "starting", and guide 2 gets no
		// broadcasts at all.
		assertEquals(1, Collections.frequency(broadcasts("1"), "starting"));
		assertEquals(0, broadcasts("2").size());
	}

	@Test
	public void importAddsCountsAndSkipsACategoryWithoutData() {
		GuideData macarella = find(db.getPois("tosee", false), "101");
		String poi = "{'id':'ID','PoiTitle':'P','geo':[40,4],'PoiSubType':'s','PoiAddress':'a','selection':'0','PoiAvatar':'r.jpg','PoiTelephone':'',"
				+ "'Pics':{'count':'1','data':[{'filename':'x.jpg','title':'t','owner':'o','owneravatar':'a.jpg','owner_name':'O'}]},"
				+ "'Exps':{'count':'1','data':[{'id':'8ID','expTitle':'t','userName':'u','userAvatar':'a.jpg','expText':'x','userId':'1'}]}}";
		// Single quotes become double quotes only after the JSON is assembled. replace("ID", ...)
		// touches only the upper-case placeholder, so "id" and "userId" are left alone, and "8ID"
		// becomes "8101". "toeat" is an empty object with no data, and the import must skip it and
		// still succeed.
		String json = ("{'pois':{'tosee':{'data':[" + poi.replace("ID", "101") + "]},'toeat':{},'tosleep':{'data':[" + poi.replace("ID", "950") + "]}}}").replace('\'', '"');
		assertTrue(db.importGuideJson(json, "5"));
		GuideData after = find(db.getPois("tosee", false), "101");
		// The existing POI 101 gains exactly one comment and one picture, while the new POI 950
		// starts at one of each and is marked special.
		assertEquals(Integer.parseInt(macarella.countComments) + 1, Integer.parseInt(after.countComments));
		assertEquals(Integer.parseInt(macarella.countPictures) + 1, Integer.parseInt(after.countPictures));
		GuideData added = find(db.getPois("tosleep", false), "950");
		assertEquals("1", added.countComments);
		assertEquals("1", added.countPictures);
		assertTrue(added.special);
	}

	private void sync() throws InterruptedException {
		final boolean[] done = { false };
		// The handler runs on the main looper, so done only changes while await drains it. Every
		// message overwrites done, and only what == 1 sets it true.
		InappAdApi.importInapps(app, db.getGuideId(), "es", new Handler() {
			public void handleMessage(Message msg) {
				done[0] = msg.what == 1;
			}
		});
		Guide.await(() -> done[0]);
	}

	private InappViewActivity open(String id) {
		return Robolectric.buildActivity(InappViewActivity.class, new Intent().putExtra("inapp_id", id)).setup().get();
	}

	/** Starts the service as Android would for the intent the screen sent. */
	private void runService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(EvsavelGuidesService.class.getName(), started.getComponent().getClassName());
		// The service is created from the exact intent the screen sent and gets one start command,
		// with flags 0 and start id 1.
		Robolectric.buildService(EvsavelGuidesService.class, started).create().startCommand(0, 1);
	}

	private void running(boolean yes) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, EvsavelGuidesService.class);
		// An empty list reports that the service is not running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(yes ? Arrays.asList(info) : new ArrayList<ActivityManager.RunningServiceInfo>());
	}

	private List<String> broadcasts(String id) {
		List<String> types = new ArrayList<String>();
		// Broadcast types are collected in the order they were sent, and an unknown id gives an
		// empty list.
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			if ("GUIDES_DOWNLOAD_UPDATE".equals(b.getAction()) && id.equals(b.getStringExtra("object_id"))) {
				types.add(b.getStringExtra("type"));
			}
		}
		return types;
	}

	private static GuideData find(List<GuideData> pois, String id) {
		for (GuideData poi : pois) {
			if (poi.id.equals(id)) {
				return poi;
			}
		}
		// Returns null when no POI has the id, so a caller that reads a field of the result then
		// fails with a NullPointerException.
		return null;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static boolean bitmap(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	private static Bitmap draw(View root) {
		// The root must already be laid out, since a zero width or height cannot make a bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void idle(int ms) throws InterruptedException {
		// Runs ms / 25 rounds: 1000 gives 40 and 300 gives 12, and any value below 25 gives none.
		for (int i = 0; i < ms / 25; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
	}
}
