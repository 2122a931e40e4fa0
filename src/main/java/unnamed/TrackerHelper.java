package unnamed;

import android.content.Context;

import com.evsavel.guides.GuidesApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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
        tracker.setScreenName(screenName);

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        // Get tracker.
        Tracker t = getTracker(context);

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    

}
