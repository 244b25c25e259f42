package eu.ixtetro.NativeMedAbbrev;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application class. It makes the Firebase Analytics instance that the screens log to.
 */
public class MedAbbrevsApplication extends Application {

    /**
     * Set in onCreate, so it is ready before any activity starts.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // The field stays null in code that runs before Application.onCreate, such as a content
        // provider's onCreate.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
