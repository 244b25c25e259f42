// Stand-in for Google Analytics' HitBuilders, for builds and tests here: AppViewBuilder builds
// an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    public static class AppViewBuilder {

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
