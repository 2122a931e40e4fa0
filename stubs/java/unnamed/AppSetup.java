package unnamed;

import android.content.Context;

/**
 * Stand-in for the maker's common app setup library, which is not served: it does nothing.
 */
public class AppSetup {
	public static void init(Context context, AppConfig config) {
	}
}
