package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Gives out the one Google Analytics tracker of the app.
 */
public class Analytics {

    /**
     * Placeholder property id; the resources hold no tracking id.
     */
    private static final String TRACKING_ID = "UA-00000000-0";

    private static Tracker tracker = null;

    /**
     * Makes the tracker on the first call and returns the same one afterwards.
     */
    public static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            // The application context keeps the tracker, which lives for the whole process, from
            // holding an activity. Because the method is synchronized, concurrent first calls
            // still make only one tracker.
            tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
