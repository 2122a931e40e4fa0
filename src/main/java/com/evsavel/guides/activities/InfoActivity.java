/*
 * Shows the guide's information page in a web view with JavaScript on, built from the database's
 * guide info HTML followed by the extra_info_html string resource.
 */
package com.evsavel.guides.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.guides.evsavel.menorca.R;
import com.evsavel.guides.EvsavelActivity;

import unnamed.GuideDatabase;
import unnamed.TrackerHelper;

public class InfoActivity extends EvsavelActivity {


	private GuideDatabase database;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);

		// Opened only to read the info HTML once, then kept open until onDestroy closes it.
		database = new GuideDatabase(this);
		database.open();

		TrackerHelper.trackScreen(this,"/info");

		WebView browser = (WebView) findViewById(R.id.web_view);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setBuiltInZoomControls(false);
		browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		browser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		browser.setBackgroundColor(getResources().getColor(R.color.white));

		browser.getSettings().setAllowFileAccess(true);

		// Using the app's asset folder as base lets relative paths in the HTML load files bundled
		// with the app.
		String htmlBase = "file:///android_asset/";
		browser.loadDataWithBaseURL(htmlBase, database.getGuideInfoHtml() + getString(R.string.extra_info_html), "text/html", "utf-8", null);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		database.close();
	}

	@Override
	public void onResume(){
		super.onResume();
		updateLocale();
	}


}
