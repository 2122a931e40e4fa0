package unnamed;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK, which is not served: initialising it does nothing.
 */
public class FacebookSdk {
	public static void initialize(Context context) {
	}
}
