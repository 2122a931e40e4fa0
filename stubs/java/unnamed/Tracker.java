package unnamed;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (obfuscated in the app's calls): a sent hit is logged;
 * nothing leaves the machine.
 */
public class Tracker {
	public final String trackingId;
	private String screenName;

	public Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setAutoActivityTracking(boolean enabled) {
	}

	public void setAnonymizeIp(boolean anonymize) {
	}

	/** Sets the screen name sent with the next hits. */
	public void a(String screenName) {
		this.screenName = screenName;
	}

	/** Sends a hit. */
	public void a(Map<String, String> hit) {
		Map<String, String> h = new HashMap<String, String>(hit);
		if (screenName != null) {
			h.put("screen", screenName);
		}
		Log.i("Analytics", trackingId + " " + h);
	}
}
