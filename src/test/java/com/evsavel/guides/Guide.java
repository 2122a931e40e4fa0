package com.evsavel.guides;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DatabaseInitializer;

/** Test helper: the guide as installed by the splash screen, and screens started on it. */
public class Guide {

	public static void install() {
		new DatabaseInitializer(RuntimeEnvironment.getApplication()).copyDatabasesFromAssets();
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		install();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static Intent awaitStartedActivity() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}
}
