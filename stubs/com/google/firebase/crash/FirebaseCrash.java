// Stand-in for the Firebase class FirebaseCrash, for builds and tests here: it only logs the report.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report: " + throwable, throwable);
    }
}
