package unnamed;

import android.content.Context;

import com.evsavel.guides.GuidesApp;

/**
 * Sends screen views and events through the tracker held by GuidesApp.
 */
public class TrackerHelper {


    /**
     * The application context must be a GuidesApp, otherwise the cast throws ClassCastException.
     */
    private static Tracker getTracker(Context context) {
        // Obtain the shared Tracker instance.
        return ((GuidesApp) context.getApplicationContext()).getTracker();
    }

    public static void trackScreen(Context context, String screenName) {
        Tracker tracker = getTracker(context);

        // Set screen name.
        tracker.a(screenName);

        // Send a screen view.
        tracker.a(new ou.a().a());
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        // Get tracker.
        Tracker t = getTracker(context);

        // Build and send an Event.
        t.a(new ou.b().a(category).b(action).c(label).a());
    }

    

}
