// In-memory replacement for the Firebase class DatabaseReference, for builds and tests here: a path
// into the tree held by FirebaseDatabase; writes apply at once, listeners run on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime = -1;

    DatabaseReference(FirebaseDatabase db, String[] path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.concat(path, FirebaseDatabase.segments(pathString)));
    }

    /** A child with a new unique key; keys sort in creation order. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** Replaces the value here; null, an empty map or an empty list deletes it. */
    public void setValue(Object value, CompletionListener listener) {
        complete(db.write(path, Collections.singletonMap("", value)), listener);
    }

    /** Writes every relative path of the map at once; a null value deletes that path. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        complete(db.write(path, update), listener);
    }

    private void complete(final DatabaseError error, final CompletionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(error, this));
        }
    }

    /** 8 characters of milliseconds, then 12 random ones, incremented instead within one millisecond. */
    static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        // Firebase draws new random characters when the clock goes back; this stub reuses the last
        // time, so keys never go out of order.
        if (now <= lastPushTime) {
            now = lastPushTime; // same millisecond or clock went back: keep order by incrementing
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            if (i >= 0) {
                lastRandom[i]++;
            } else {
                now = ++lastPushTime;
            }
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = RANDOM.nextInt(64);
            }
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }
}
