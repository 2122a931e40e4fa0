/*
 * Checks the app's start: SplashActivity preparing the guide database and moving on to
 * MainActivity exactly once, a new app version copying the guide again while keeping favourites,
 * and the home screen's buttons. The splash results arrive asynchronously, so tests wait with
 * Guide.awaitStartedActivity() before reading them.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.evsavel.guides.activities.GalleryListActivity;
import com.evsavel.guides.activities.InappListActivity;
import com.evsavel.guides.activities.InfoActivity;
import com.evsavel.guides.activities.MainActivity;
import com.evsavel.guides.activities.PoisCategorySelectActivity;
import com.evsavel.guides.activities.SplashActivity;
import com.guides.evsavel.menorca.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import unnamed.GuideDatabase;
import unnamed.MsgDbHelper;
import unnamed.PreferencesUtils;

@RunWith(DeviceRunner.class)
public class StartTest {

	@Test
	public void splashCopiesTheGuideAndOpensTheHomeScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = Guide.awaitStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The guide lands as the Spanish database msgdb_es, and the preference database_es is set
		// to true.
		assertTrue(new File(app.getDatabasePath("msgdb_es").getPath()).exists());
		assertTrue(PreferencesUtils.getBoolean(app, "database_es", false));
		// One helper, and one connection, for the guide's language.
		assertSame(MsgDbHelper.getInstance(app, "es"), MsgDbHelper.getInstance(app, new String("es")));
	}

	@Test
	public void aSplashResumedDuringTheCopyOpensTheHomeScreenOnce() throws Exception {
		// Pausing and resuming during the copy must not start MainActivity twice: after the first
		// intent, a 500 ms wait and an idle main looper must leave no second one queued.
		Robolectric.buildActivity(SplashActivity.class).setup().pause().resume();
		assertNotNull(Guide.awaitStartedActivity());
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aNewVersionCopiesTheNewGuideAndKeepsTheFavorites() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Guide.install();
		GuideDatabase db = new GuideDatabase(app).open();
		db.addFavorite("103");
		// Favouriting 103 and changing the title mark the old copy; after the second install the
		// title is back to "Menorca" while the favourite survives, and countFavorites returns the
		// string "1".
		db.execute("UPDATE guide_info SET guide_title='Menorca 1'");
		// The app is updated: its process ends, and the new version starts.
		MsgDbHelper.getInstance(app, "es").close();
		// The second Guide.install() then runs against versionCode 2 in the shadow package
		// manager.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		Guide.install();
		db = new GuideDatabase(app).open();
		assertEquals("Menorca", db.getGuideTitle());
		assertTrue(db.isFavorite("103"));
		assertEquals("1", db.countFavorites());
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		MainActivity home = Guide.start(MainActivity.class, new Intent());
		assertEquals("Menorca", home.getActionBar().getTitle());
		// Buttons and screens pair by index; each intent is taken off the shadow's queue, so every
		// iteration reads only the one its own click started.
		int[] buttons = { R.id.btn_pois, R.id.btn_gallery, R.id.btn_inapps, R.id.btn_info };
		Class<?>[] screens = { PoisCategorySelectActivity.class, GalleryListActivity.class, InappListActivity.class, InfoActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
