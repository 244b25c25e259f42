// In-memory replacement for the Firebase class FirebaseDatabase, for builds and tests here.
// It holds the whole tree of this process; there is no network and no persistence. Writes are checked
// against SecurityRules, the stand-in for the server's security rules.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Object lock = new Object();
    private Object root; // null (no data), or a non-empty HashMap whose values are leaves or such maps

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    /** Deep copy of the node at path (children in key order), or null when it does not exist. */
    Object read(String[] path) {
        synchronized (lock) {
            return copySorted(nodeAt(root, path));
        }
    }

    /** The node at path below node, or null when it does not exist. */
    static Object nodeAt(Object node, String... path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Applies all entries (relative path -> value) under base atomically; returns an error or null. */
    DatabaseError write(String[] base, Map<String, Object> update) {
        long now = System.currentTimeMillis();
        List<String[]> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths.add(concat(base, segments(e.getKey())));
            values.add(normalize(e.getValue(), now));
        }
        synchronized (lock) {
            for (int i = 0; i < paths.size(); i++) {
                String refused = refusedPath(paths.get(i), values.get(i));
                if (refused != null) {
                    return new DatabaseError("Permission denied: permission to write at " + refused + " refused");
                }
            }
            // Overlapping paths apply in map order here; Firebase rejects an update where one path
            // is an ancestor of another.
            for (int i = 0; i < paths.size(); i++) {
                root = put(root, paths.get(i), 0, values.get(i));
            }
        }
        return null;
    }

    /** The first path that the rules refuse, at path or below it in value, or null; holds lock. */
    private String refusedPath(String[] path, Object value) {
        if (!SecurityRules.allows(root, path, value)) {
            return toPath(path);
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String refused = refusedPath(concat(path, new String[] {(String) e.getKey()}), e.getValue());
                if (refused != null) {
                    return refused;
                }
            }
        }
        return null;
    }

    /** Sets path[i..] below node to value, dropping maps that become empty; returns the new node. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) {
            return value;
        }
        if (!(node instanceof Map)) {
            if (value == null) {
                return node; // deleting below a leaf or a missing node changes nothing
            }
            node = new HashMap<String, Object>();
        }
        Map<String, Object> map = (Map<String, Object>) node;
        Object child = put(map.get(path[i]), path, i + 1, value);
        if (child == null) {
            map.remove(path[i]);
        } else {
            map.put(path[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Converts a written value to the stored form; an empty map or list becomes null (a delete). */
    private static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            boolean integral = d == Math.rint(d) && Math.abs(d) < 9.0e18;
            return integral ? (Object) (long) d : (Object) d; // Firebase reads whole numbers as Long
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> result = new HashMap<>();
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i), now);
                if (child != null) {
                    result.put(String.valueOf(i), child);
                }
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                // Local clock at the write; Firebase puts in the server's time.
                return now;
            }
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String key = checkKey(String.valueOf(e.getKey()));
                Object child = normalize(e.getValue(), now);
                if (child != null) {
                    result.put(key, child);
                }
            }
        } else {
            // Firebase would map a bean's getters and throws DatabaseException; this stub takes no
            // beans.
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
        }
        return result.isEmpty() ? null : result;
    }

    private static Object copySorted(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        List<String> keys = new ArrayList<>();
        for (Object key : ((Map<?, ?>) node).keySet()) {
            keys.add((String) key);
        }
        keys.sort(Query::compareKeys);
        Map<String, Object> copy = new LinkedHashMap<>();
        for (String key : keys) {
            copy.put(key, copySorted(((Map<?, ?>) node).get(key)));
        }
        return copy;
    }

    /** Splits "a/b/c" into its segments, ignoring empty ones; rejects Firebase's forbidden characters. */
    static String[] segments(String path) {
        // Throws IllegalArgumentException here; Firebase throws DatabaseException for a bad path.
        List<String> result = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                result.add(checkKey(s));
            }
        }
        return result.toArray(new String[0]);
    }

    private static String checkKey(String key) {
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Invalid Firebase Database key: empty");
        }
        for (char c : key.toCharArray()) {
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 32 || c == 127) {
                throw new IllegalArgumentException("Invalid Firebase Database key or path segment: " + key);
            }
        }
        return key;
    }

    static String[] concat(String[] base, String[] more) {
        String[] result = new String[base.length + more.length];
        System.arraycopy(base, 0, result, 0, base.length);
        System.arraycopy(more, 0, result, base.length, more.length);
        return result;
    }

    static String toPath(String[] path) {
        return "/" + String.join("/", path);
    }
}
