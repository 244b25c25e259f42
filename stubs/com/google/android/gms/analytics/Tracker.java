// Stand-in for Google Analytics' Tracker, for builds and tests here: sends nothing, only logs
// the hits it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "hit not sent (stand-in): screen=" + screenName + " " + hit);
    }
}
