package unnamed;

import android.content.Context;

/**
 * Stand-in for the Facebook app-event tracker, which is not served: it does nothing.
 */
public class FacebookTracker {
	public static void activate(Context context) {
	}

	public static void deactivate(Context context) {
	}
}
