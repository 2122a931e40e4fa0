package unnamed;

import android.content.Context;

/**
 * Stand-in for the Google Analytics entry point (obfuscated in the app's calls), which is not
 * served. It hands out plain trackers that only log their hits.
 */
public class Analytics {
	private static Analytics instance;

	public static synchronized Analytics getInstance(Context context) {
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds) {
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
