// Stand-in for the Firebase class ServerValue, for builds and tests here: the in-memory database
// replaces this placeholder with System.currentTimeMillis() when a write is applied.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public final class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
