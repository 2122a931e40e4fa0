package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.RobolectricTestRunner;

import unnamed.PreferencesUtils;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashCopiesTheGuideAndOpensTheHomeScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = Guide.awaitStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(new File(app.getDatabasePath("msgdb_es").getPath()).exists());
		assertTrue(PreferencesUtils.getBoolean(app, "database_es", false));
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		MainActivity home = Guide.start(MainActivity.class, new Intent());
		assertEquals("Menorca", home.getActionBar().getTitle());
		int[] buttons = { R.id.btn_pois, R.id.btn_gallery, R.id.btn_inapps, R.id.btn_info };
		Class<?>[] screens = { PoisCategorySelectActivity.class, GalleryListActivity.class, InappListActivity.class, InfoActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
