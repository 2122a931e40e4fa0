/*
 * Splash screen that shows a spinner while the bundled databases are copied, then hands over to
 * MainActivity. onCreate initializes the shared ImageLoader and shows the loader. onResume starts
 * the copy on a background thread, guarded by copyStarted. onResume and onPause also activate and
 * deactivate Facebook app event logging when an app id string is set.
 */
package com.evsavel.guides.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.appevents.AppEventsLogger;
import com.guides.evsavel.menorca.R;

import unnamed.DatabaseInitializer;
import unnamed.ImageLoader;

public class SplashActivity extends Activity {
    ProgressBar progressBar;
    private boolean copyStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // Initialized with the application context before any later screen asks the loader for
        // drawables.
        ImageLoader.getInstance().init(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.loader);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty app id string skips the Facebook calls, both here and in onPause.
        if (!TextUtils.isEmpty(getString(R.string.FACEBOOK_APP_ID))) {
            AppEventsLogger.activateApp(SplashActivity.this);
        }

        // The copy runs off the main thread, once: a later resume of this screen starts no second
        // copy. MainActivity starts only after it returns.
        if (copyStarted) {
            return;
        }
        copyStarted = true;
        Thread getGuideInfo = new Thread() {
            @Override
            public void run() {
                new DatabaseInitializer(getApplicationContext()).copyDatabasesFromAssets();
                Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(myIntent);
                // Finishing removes the splash, so back from MainActivity does not return to it.
                finish();

            }
        };

        getGuideInfo.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!TextUtils.isEmpty(getString(R.string.FACEBOOK_APP_ID))) {
            AppEventsLogger.deactivateApp(SplashActivity.this);
        }
    }
}
