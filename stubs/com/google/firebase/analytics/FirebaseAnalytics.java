// Stand-in for Firebase Analytics' FirebaseAnalytics, for builds and tests here: sends nothing,
// only logs the events and user properties it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs events and user properties to the debug log instead of recording and uploading them as
 * Firebase Analytics does.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "event not sent (stand-in): " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "user property not sent (stand-in): " + name + "=" + value);
    }

    public static final class Event {

        public static final String SELECT_CONTENT = "select_content";

        private Event() {
        }
    }

    public static final class Param {

        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";

        private Param() {
        }
    }
}
