/*
 * Sets up device state shared by the Robolectric tests. It mounts an SD card with free space,
 * builds a fresh ImageLoader and copies the guide databases from assets. device runs sdCard before
 * newLoader so that the loader's init sees the mounted card, and tests that remove the card call
 * newLoader again. It also starts screens on the installed guide, observes the app's HTTP requests
 * through the default ResponseCache, and polls the main looper for conditions or started
 * activities.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.DatabaseInitializer;
import unnamed.ImageLoader;

/** Test helper: the guide as installed by the splash screen, and screens started on it. */
public class Guide {

	/** A device with a mounted SD card with room to spare. */
	public static void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same count of 100000 blocks is given as total, free and available, so the card is
		// never full.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	/** The SD card, the image loader as a new app process inits it, and the installed guide. */
	public static void device() throws Exception {
		sdCard();
		newLoader();
		install();
	}

	/** The image loader as a new app process inits it (the singleton outlives a test). */
	public static void newLoader() throws Exception {
		// Clearing the private static field instance makes getInstance build a new loader, which
		// init then binds to the current application.
		Field instance = ImageLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ImageLoader.getInstance().init(RuntimeEnvironment.getApplication());
	}

	public static void install() {
		new DatabaseInitializer(RuntimeEnvironment.getApplication()).copyDatabasesFromAssets();
	}

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// The databases are copied again before each screen is built, so a screen always starts on
		// the installed guide.
		install();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** What a test hears of each request the app's URL connections make. */
	public interface Requests {
		void seen(URI uri, String method, Map<String, List<String>> headers);
	}

	/** Hands each request from now on to requests; ResponseCache.setDefault(null) ends it. */
	public static void listen(final Requests requests) {
		// URL connections consult the default ResponseCache before a request is sent. get
		// returning null means nothing is cached, so the request still reaches the server, and put
		// returning null stores nothing. Setting a new listener replaces any earlier one.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				requests.seen(uri, method, headers);
				return null;
			}

			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
	}

	/** Runs the main looper until done holds, for up to 10 s, and asserts that it does. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about 10 s. The looper is drained before each sleep.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	public static Intent awaitStartedActivity() throws InterruptedException {
		// Polls up to 200 times, 50 ms apart, for any activity the application started. On timeout
		// it returns null rather than failing, so callers must check the result.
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
