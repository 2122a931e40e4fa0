/*
 * Robolectric tests, run through DeviceRunner, that start real activities and inspect their
 * shadows. They cover InfoActivity's HTML, WebViewActivity's loaded URL, the rate prompt timed by
 * the shadow clock, the locale picked from the database_ preferences, tracker hits read from the
 * GAv4 log, and the absent banner. relaunch moves the clock on, cycles a screen through pause and
 * resume, and returns a dialog only if it is newly shown, which is how the prompt's timing is
 * checked. Each test gets a new application from the runner.
 */
package com.evsavel.guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsavel.guides.activities.InfoActivity;
import com.evsavel.guides.activities.WebViewActivity;
import com.guides.evsavel.menorca.R;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import unnamed.PreferencesUtils;
import unnamed.TrackerHelper;

/** Guide info, a web page, the rate prompt, the language, tracking and the banner. */
@RunWith(DeviceRunner.class)
@Config(instrumentedPackages = "unnamed") // AppRater's System.currentTimeMillis() then follows Robolectric's clock
public class AppTest {
	/**
	 * The test application; shadowOf(app) records the activities and services it starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void infoShowsTheGuideHtmlOnTheAssets() throws Exception {
		InfoActivity info = Guide.start(InfoActivity.class, new Intent());
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) info.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		// The guide's own headings must appear in the loaded page.
		assertTrue(page.data.contains("<h1>Menorca</h1>") && page.data.contains("<h2>Localización</h2>"));
		assertTrue(page.data.contains("imagenes_info/info_header.jpg") && page.data.contains("imagenes_info/info_map.jpg"));
		// No "__placeholder" text may be left in the page.
		assertFalse(page.data.contains("__placeholder"));
		assertTrue(page.data.endsWith(info.getString(R.string.extra_info_html)));
		// Every src or href value must name an asset; opening a missing one throws and fails the
		// test.
		Matcher links = Pattern.compile("(?:src|href)=['\"]([^'\"]+)").matcher(page.data);
		while (links.find()) {
			app.getAssets().open(links.group(1)).close();
		}
	}

	@Test
	public void webPageLoadsItsUrl() {
		Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "http://localhost/menorca.html");
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("http://localhost/menorca.html", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void ratePromptAfterFourMinutesLaterAndRate() {
		Guide.install();
		ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class).setup();
		// Three minutes after launch there is no prompt yet.
		assertNull(relaunch(screen, 3));
		// One more minute, four in all, brings the prompt; setup's resume plus two relaunches make
		// launch_count 3.
		AlertDialog prompt = relaunch(screen, 1);
		assertEquals(app.getString(R.string.PleaseRank), shadowOf(prompt).getMessage().toString());
		assertEquals(3, PreferencesUtils.getLong(app, "launch_count", 0));
		// After the neutral button, a relaunch 120 minutes later shows nothing and the next one, 4
		// minutes on, shows the prompt again.
		click(prompt, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(prompt.isShowing());
		assertNull(relaunch(screen, 120));
		// The positive button opens the app's store page with ACTION_VIEW, and no prompt comes
		// after that, even ten hours later.
		click(relaunch(screen, 4), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.guides.evsavel.menorca", store.getDataString());
		assertNull(relaunch(screen, 600));
	}

	@Test
	public void ratePromptQuietOfflineAndNoThanksStopsIt() {
		Guide.install();
		ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class).setup();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, even after ten minutes, no prompt shows, yet the launch still counts, giving 2.
		assertNull(relaunch(screen, 10));
		assertEquals(2, PreferencesUtils.getLong(app, "launch_count", 0));
		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online with no more time passed, the prompt shows, since the minutes already passed
		// are enough.
		click(relaunch(screen, 0), AlertDialog.BUTTON_NEGATIVE);
		// After the negative button nothing shows, and no store activity has been started.
		assertNull(relaunch(screen, 600));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Moves the clock on, pauses and resumes the screen; returns the new rate dialog, if any. */
	private AlertDialog relaunch(ActivityController<?> screen, int minutes) {
		// A dialog counts as new only if it differs from this one and is showing.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
		screen.pause().resume();
		// Runs the work that the resume posted to the main looper before looking for a dialog.
		ShadowLooper.idleMainLooper();
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		return latest == before || !latest.isShowing() ? null : latest;
	}

	private void click(AlertDialog prompt, int button) {
		prompt.getButton(button).performClick();
		// Lets the click's effects on the main looper run.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void languageFallsBackToTheGuideDatabase() {
		// With the default set to ca, starting the screen ends on es, both in the default locale
		// and in the base context's configuration.
		Locale.setDefault(new Locale("ca"));
		InfoActivity info = Guide.start(InfoActivity.class, new Intent());
		assertEquals("es", Locale.getDefault().getLanguage());
		assertEquals("es", info.getBaseContext().getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void languageRules() {
		InfoActivity info = Guide.start(InfoActivity.class, new Intent());
		// A language whose database_ flag is true is kept as it is.
		Locale.setDefault(Locale.FRENCH);
		PreferencesUtils.putBoolean(app, "database_fr", true);
		info.updateLocale();
		assertEquals("fr", Locale.getDefault().getLanguage());
		Locale.setDefault(new Locale("ca"));
		for (String lang : new String[] { "es", "fr" }) PreferencesUtils.putBoolean(app, "database_" + lang, false);
		// With ca not flagged and only de and pt flagged, updateLocale ends on pt.
		for (String lang : new String[] { "de", "pt" }) PreferencesUtils.putBoolean(app, "database_" + lang, true);
		info.updateLocale();
		assertEquals("pt", Locale.getDefault().getLanguage());
		for (String lang : new String[] { "de", "pt" }) PreferencesUtils.putBoolean(app, "database_" + lang, false);
		Locale.setDefault(Locale.GERMAN);
		info.updateLocale();
		// With no flags set, even German falls back to es.
		assertEquals("es", Locale.getDefault().getLanguage());
	}

	@Test
	public void screensAndEventsReachTheTracker() throws Exception {
		// A device grants the manifest's permissions, without which Google Analytics stays off.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// Logs the GAv4 tag at verbose level so that its hit lines reach ShadowLog.
		ShadowLog.setLoggable("GAv4", Log.VERBOSE);
		InfoActivity info = Guide.start(InfoActivity.class, new Intent());
		TrackerHelper.trackEvent(info, "pois", "favorite", "add");
		// Each part ends with a comma as in the logged hit, so "cd=/info," cannot match a longer
		// path.
		assertTrue(hit("t=screenview", "cd=/info,"));
		assertTrue(hit("t=event", "ec=pois,", "ea=favorite,", "el=add,"));
	}

	/** Waits a while for the hit that Google Analytics takes for delivery. */
	private boolean hit(String... parts) throws InterruptedException {
		// Up to 100 tries 50 ms apart, about five seconds, because delivery happens off the test's
		// thread.
		for (int i = 0; i < 100; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
				// Only delivery lines count, and each must contain every part.
				boolean all = item.msg.startsWith("Hit delivery requested");
				for (String part : parts) all &= item.msg.contains(part);
				if (all) return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void onlineResumeShowsNoBanner() throws Exception {
		InfoActivity info = Guide.start(InfoActivity.class, new Intent());
		ShadowLooper.idleMainLooper();
		// Polls for up to about five seconds for the log line, then runs the main looper again so
		// that work posted after it is done before the asserts.
		for (int i = 0; i < 100 && !logged("banner URL null"); i++) Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		assertTrue(logged("banner URL null"));
		assertFalse(info.bannerShown);
		assertNull(info.findViewById(R.id.web_banner));
		// The content frame holds only the layout's root, so no banner view was added.
		assertEquals(1, ((ViewGroup) info.findViewById(android.R.id.content)).getChildCount());
	}

	private boolean logged(String msg) {
		// The match is exact, on the "guides" tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("guides")) if (item.msg.equals(msg)) return true;
		return false;
	}
}
