// Stand-in for Firebase Remote Config's FirebaseRemoteConfig, for builds and tests here: fetches
// nothing; fetch() succeeds at once (listeners run on the main thread) and getString() returns
// the defaults.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        if (defaults != null) {
            this.defaults.putAll(defaults);
        }
    }

    public synchronized String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The cache-expiration argument is ignored here, whereas the real fetch uses it to decide
     * whether cached values are still fresh.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new CompletedTask();
    }

    /**
     * Always false in this stub, whereas the real method returns true when fetched values were
     * activated.
     */
    public boolean activateFetched() {
        return false;
    }

    private static class CompletedTask extends Task<Void> {

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public Task<Void> addOnCompleteListener(final OnCompleteListener<Void> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(CompletedTask.this);
                }
            });
            return this;
        }
    }
}
