/*
 * Application class that runs the common setup at process start. It initializes the Facebook SDK
 * only when the app id string is non-empty and builds a single shared Analytics tracker on demand.
 */
package com.evsavel.guides;

import android.app.Application;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.guides.evsavel.menorca.R;

import unnamed.AppConfig;
import unnamed.AppSetup;

public class GuidesApp extends Application {

	private Tracker tracker;
	
	@Override
    public void onCreate() {
        super.onCreate();  
            	
        //Common App Setup
    	AppSetup.init(this, new AppConfig());
    
    	//Check if we have a Facebook App id
    	if (!TextUtils.isEmpty(getString(R.string.FACEBOOK_APP_ID))){
    	    FacebookSdk.sdkInitialize(getApplicationContext());
    	}


    }
	
	/**
	 * Synchronized, so concurrent first calls still create only one tracker. It uses a 15-second
	 * local dispatch period and automatic activity tracking.
	 */
	synchronized public Tracker getTracker() {
	    if (tracker == null) {
	      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	      GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(15);
	       
	      tracker = analytics.newTracker(getString(R.string.GOOGLE_ANALYTICS)); 
	      tracker.enableAutoActivityTracking(true);
	      tracker.setAnonymizeIp(false);
	    }
	    return tracker;
	}
	  	
}
