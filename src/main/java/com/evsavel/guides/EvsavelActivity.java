/*
 * Base activity for the guide screens. On each resume it fixes the app locale, may show a rate
 * prompt and, when online and not in the one excluded package, fetches an ad on a worker thread
 * and passes it to bannerHandler on the main looper. The handler counts deliveries per banner id
 * in preferences and loads the banner page only once that count has reached 2; the inflated layout
 * is added over the content when the page finishes. The back key, the close view and clicks remove
 * it through closeBanner. It also starts, stops and detects the download service and registers
 * receivers for its broadcasts.
 */
package com.evsavel.guides;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.services.EvsavelGuidesService;

import java.util.Locale;

import unnamed.AdInfo;
import unnamed.AppRater;
import unnamed.NetworkUtils;
import unnamed.PreferencesUtils;
import unnamed.TrackerHelper;
import unnamed.Utils;

public class EvsavelActivity extends FragmentActivity {
	/**
	 * bannerShown becomes true as soon as a usable ad arrives, even if it is not displayed, and
	 * onResume fetches only while it is false, so each activity instance requests at most one
	 * banner. pageLoaded stays false until the first onPageFinished.
	 */
	public Boolean bannerShown = false, pageLoaded = false;
	public String name;

	private View bannerView;
	private WebView bannerWebView;

	/**
	 * Created on the main thread: the worker in onResume sends the ad here, so this code runs on
	 * the main looper, where the views may be touched.
	 */
	final Handler bannerHandler = new Handler() {
		public void handleMessage(Message msg) {
			final AdInfo ad = (AdInfo) msg.obj;
			if (ad != null && ad.bannerUrl != null && ad.bannerUrl.length() > 0) {
				bannerShown = true;
				// The count is stored per banner id and defaults to 1.
				final long times = PreferencesUtils.getLong(EvsavelActivity.this.getApplicationContext(), "total_app_opens_" + ad.bannerId, 1L);
				// Worked example: on the first delivery the stored value is the default 1, so it
				// is bumped to 2 and nothing is shown. On every later delivery it reads 2, never
				// changes again, and the banner is shown unless show_banner_<id> has been set to
				// false.
				if (times == 2) {
					if (PreferencesUtils.getBoolean(EvsavelActivity.this.getApplicationContext(), "show_banner_" + ad.bannerId, true)) {

						//Track banner show
						TrackerHelper.trackEvent(EvsavelActivity.this, ad.trackingCategory, "show_"+ getResources().getString(R.string.LANG_ISO), "");

						bannerShown = true;

						bannerView.setClickable(false);
						// The ad is kept as the view's tag so closeBanner can read bannerId and
						// dismissForever.
						bannerView.setTag(ad);
						bannerWebView.setBackgroundColor(EvsavelActivity.this.getResources().getColor(R.color.black));
						bannerWebView.setVerticalScrollBarEnabled(false);
						bannerWebView.setHorizontalScrollBarEnabled(false);

						WebSettings s = bannerWebView.getSettings();
						s.setBuiltInZoomControls(false);
						s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
						s.setUseWideViewPort(true);
						s.setLoadWithOverviewMode(false);
						s.setLoadsImagesAutomatically(true);
						s.setJavaScriptEnabled(true);
						s.setAllowFileAccess(false);
						s.setSaveFormData(false);
						CookieManager.getInstance().setAcceptCookie(true);
						s.setAppCacheEnabled(false);
						s.setDatabaseEnabled(false);
						s.setDomStorageEnabled(false);
						s.setSupportZoom(false);
						s.setSupportMultipleWindows(true);

						WebViewClient client = new WebViewClient() {

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								boolean handled = false;

								// Before the first page has finished, false is returned and the
								// WebView follows redirects itself. After that, each navigation
								// opens an external viewer instead.
								if (pageLoaded) {
									Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
									startActivity(i);
									//Track click on banner
									TrackerHelper.trackEvent(EvsavelActivity.this, ad.trackingCategory, "click_"+ getResources().getString(R.string.LANG_ISO), ""+ url);
									// Only the exact string "true" in ad.closeOnClick closes the banner
									// after a click.
									if(ad.closeOnClick.equals("true")){
										closeBanner();
									}
									handled = true;
								}
								return handled;
							}

							@Override
							public void onPageFinished(WebView view, String url) {
								try {
									pageLoaded = true;
									Animation myFadeInAnimation = AnimationUtils.loadAnimation(EvsavelActivity.this, R.anim.open_enter);
									bannerView.startAnimation(myFadeInAnimation);
									// The banner is attached only after its page has loaded. Any
									// exception here is ignored.
									EvsavelActivity.this.addContentView(bannerView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
								} catch (Exception e) {
								}
							}
						};

						bannerWebView.setWebViewClient(client);
						bannerWebView.loadUrl(ad.bannerUrl);
					}
				} else {
					// Stores the bumped count for this banner id.
					PreferencesUtils.putLong(EvsavelActivity.this.getApplicationContext(), "total_app_opens_" + ad.bannerId, times + 1);
				}
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setSubtitle(null);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean value = false;
		// Back is consumed only while a banner is on screen. Otherwise the key goes to the normal
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && bannerShown && bannerView.getVisibility()==View.VISIBLE) {
			closeBanner();
			value = true;
		} else {
			value = super.onKeyDown(keyCode, event);
		}
		return value;
	}

	/**
	 * The View parameter is ignored; this signature only lets a view's click reach closeBanner.
	 */
	public void closeBanner(final View view) {
		closeBanner();
	}

	private void closeBanner() {
		// bannerShown is checked first, so bannerView is not read before an ad has arrived.
		if (bannerShown && bannerView.getVisibility()==View.VISIBLE) {
			try {
				bannerView.setVisibility(View.GONE);
				// If the banner was never attached, getParent is null. The catch then ends the
				// method after the view has already been hidden.
				AdInfo tag = (AdInfo) bannerView.getTag();
				// When dismissForever is the string "true", a dismissal is permanent: show_banner_<id>
				// is stored as false, so the handler never shows that banner again.
				if (tag.dismissForever.equals("true")) {
					PreferencesUtils.putBoolean(EvsavelActivity.this.getApplicationContext(), "show_banner_" + tag.bannerId, false);
				}

				// -- Kill the reference
				((ViewGroup) bannerView.getParent()).removeView(bannerView);
			} catch (Exception e) {}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// The views are dropped once the activity is destroyed.
		bannerView = null;
		bannerWebView = null;
	}
	

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        // The home/up button finishes this activity before the default handling runs.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateLocale();
		Utils.log("onresume "+getClass().getSimpleName());

		AppRater.showRatePromptIfNeeded(this);

		final String package_name = getPackageName();
		// No fetch happens offline or in the excluded package.
		if (NetworkUtils.isOnline(getApplicationContext()) && !package_name.equals("com.guides.evsavel.sevilla.provincia")) {
			// Posted to the decor view, so the inflation below runs later on the main thread.
			getWindow().getDecorView().post(new Runnable() {
				public void run() {
					//-- Get Banner info
					if (!bannerShown) {
						final LayoutInflater inflater = (LayoutInflater) EvsavelActivity.this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						bannerView = inflater.inflate(R.layout.layout_generic_banner, null);
						// The WebView of this new layout, not of one inflated on an earlier resume.
						bannerWebView = (WebView) bannerView.findViewById(R.id.web_banner);
						// The ad lookup and the optional wait run off the main thread; only the
						// message goes back to it. For example, a delay of 3 sleeps 3000 ms.
						final Thread t = new Thread() {
							public void run() {
								AdInfo ad = AdInfo.initForActivity(EvsavelActivity.this);
								if (ad != null) {

									//Check for delay
									if (ad.delay > 0) {
										try {
											Thread.sleep(ad.delay * 1000);
											Utils.log("banner Request Delay " + ad.delay);
										} catch (Exception e) {
										}
									}

									Utils.log("banner URL " + ad.bannerUrl);

									// Message what is 1 and obj is the ad, which the handler casts
									// back to AdInfo.
									Message msg = bannerHandler.obtainMessage(1, ad);
									bannerHandler.sendMessage(msg);
								}
							}
						};
						t.start();
					}
				}
			});
		}
	}

	/**
	 * Registers a receiver of the download service's "GUIDES_DOWNLOAD_UPDATE" broadcasts. On API
	 * 33 and above it is registered as not exported, so other apps cannot send it updates.
	 */
	public void registerGuidesServiceReceiver(BroadcastReceiver receiver) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, new IntentFilter("GUIDES_DOWNLOAD_UPDATE"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, new IntentFilter("GUIDES_DOWNLOAD_UPDATE"));
		}
	}

	/**
	 * Matches any running service whose class name contains ".EvsavelGuidesService".
	 */
	public boolean isGuidesServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().contains(".EvsavelGuidesService")) {
				return true;
			}
		}
		return false;
	}

	public void startGuidesService() {
		// Any running instance is stopped first, so the check below normally passes and a fresh
		// instance starts.
		stopGuidesService();
		if (!isGuidesServiceRunning()) {
			startService(new Intent(getApplicationContext(), EvsavelGuidesService.class));
		}
	}

	public void stopGuidesService() {
		if (isGuidesServiceRunning()) {
			stopService(new Intent(getApplicationContext(), EvsavelGuidesService.class));
		}
	}

	public void updateLocale() {
		// lang records whether a language with a downloaded database was found. A system language
		// whose database_<lang> flag is true leaves the locale untouched.
		boolean lang = true;
		Locale sysLocal = Locale.getDefault();
		String plang = sysLocal.getLanguage();

		boolean exist = PreferencesUtils.getBoolean(getApplicationContext(), "database_" + plang, false);

		String[] supportedLangs = { "en", "es", "fr", "it", "pt", "de" };
		if (!exist) {
			lang = false;
			// The list is tried in order and the first flagged language wins. For example, with
			// system "de" unflagged and both "fr" and "it" flagged, the locale becomes "fr".
			for (String lg : supportedLangs) {
				exist = PreferencesUtils.getBoolean(getApplicationContext(), "database_" + lg, false);
				if (exist) {
					Utils.log("lang Exist plang " + lg);

					plang = lg;
					lang = true;

					final Locale loc = new Locale(plang);
					Locale.setDefault(loc);

					final Configuration conf = new Configuration();
					conf.locale = loc;
					getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());

					break;
				}
			}
		}

		// With no flagged language at all, the app falls back to Spanish.
		if (!lang) {
			final Locale loc = new Locale("es");
			Locale.setDefault(loc);

			final Configuration conf = new Configuration();
			conf.locale = loc;
			getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
		}
	}
}
