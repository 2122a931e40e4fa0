/*
 * Loads the page named by the url extra into a WebView, with overlay scrollbars and a black
 * background.
 */
package com.evsavel.guides.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.guides.evsavel.menorca.R;

public class WebViewActivity extends Activity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Bundle extras = getIntent().getExtras();
        String url = extras.getString("url");

        webView = (WebView) findViewById(R.id.web_view);
        // The URL string from the extra is handed to loadUrl as it is.
        webView.loadUrl(url);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setBackgroundColor(getResources().getColor(R.color.black));
    }
}
