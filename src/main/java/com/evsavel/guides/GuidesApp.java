package com.evsavel.guides;

import android.app.Application;
import android.text.TextUtils;

import com.guides.evsavel.menorca.R;

import unnamed.Analytics;
import unnamed.AppConfig;
import unnamed.AppSetup;
import unnamed.FacebookSdk;
import unnamed.Tracker;

/**
 * Application entry point: runs the common setup on start and hands out one lazily created
 * analytics tracker.
 */
public class GuidesApp extends Application {

	private Tracker tracker;
	
	@Override
    public void onCreate() {
        super.onCreate();  
            	
        //Common App Setup
    	AppSetup.init(this, new AppConfig());
    
    	//Check if we have a Facebook App id
    	if (!TextUtils.isEmpty(getString(R.string.FACEBOOK_APP_ID))){
    	    // The Facebook SDK starts only when this build has a non-empty Facebook app id string.
    	    FacebookSdk.initialize(getApplicationContext());
    	}


    }
	
	/**
	 * Synchronized so that concurrent first calls share one tracker instead of each building their
	 * own.
	 */
	synchronized public Tracker getTracker() {
	    if (tracker == null) {
	      Analytics analytics = Analytics.getInstance(this);
	      Analytics.getInstance(this).setLocalDispatchPeriod(15);
	       
	      tracker = analytics.newTracker(getString(R.string.GOOGLE_ANALYTICS)); 
	      tracker.setAutoActivityTracking(true);
	      tracker.setAnonymizeIp(false);
	    }
	    return tracker;
	}
	  	
}
