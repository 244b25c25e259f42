// In-memory replacement for the Firebase class Query, for builds and tests here: it orders and
// filters the children of one node of the in-memory tree held by FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final int NONE = 0, BY_CHILD = 1, BY_KEY = 2, BY_VALUE = 3;

    final FirebaseDatabase db;
    final String[] path;
    private int orderBy = NONE;
    private String[] orderChild;
    private Object start; // Double or String bound, inclusive; null = open
    private Object end;
    private int limit; // limitToLast; 0 = no limit

    Query(FirebaseDatabase db, String[] path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.orderChild = orderChild;
        q.start = start;
        q.end = end;
        q.limit = limit;
        return q;
    }

    public Query orderByChild(String childPath) {
        // Firebase throws on a second orderBy call; here the last one wins, as with bounds and
        // limits.
        Query q = copy();
        q.orderBy = BY_CHILD;
        q.orderChild = FirebaseDatabase.segments(childPath);
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderBy = BY_KEY;
        return q;
    }

    public Query orderByValue() {
        Query q = copy();
        q.orderBy = BY_VALUE;
        return q;
    }

    public Query startAt(double value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query endAt(double value) {
        Query q = copy();
        q.end = value;
        return q;
    }

    public Query equalTo(String value) {
        Query q = copy();
        q.start = value;
        q.end = value;
        return q;
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        Query q = copy();
        q.limit = limit;
        return q;
    }

    /** Calls onDataChange once, later, on the main thread, with the data as it is at that moment. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // Reads are never refused here, so onCancelled never runs.
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot()));
    }

    /** Computes the result of this query now: the queried node with only the matching children. */
    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object node = db.read(path);
        String key = path.length == 0 ? null : path[path.length - 1];
        if (orderBy == NONE && start == null && end == null && limit == 0) {
            return new DataSnapshot(key, node);
        }
        List<Map.Entry<String, Object>> matching = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                if ((start == null || compareToBound(child, start) >= 0)
                        && (end == null || compareToBound(child, end) <= 0)) {
                    matching.add(child);
                }
            }
        }
        matching.sort(this::compareChildren);
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : matching.subList(limit > 0 ? Math.max(0, matching.size() - limit) : 0,
                matching.size())) {
            result.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        return orderBy == BY_CHILD ? FirebaseDatabase.nodeAt(child.getValue(), orderChild) : child.getValue();
    }

    private boolean byValue() {
        return orderBy == BY_CHILD || orderBy == BY_VALUE;
    }

    private int compareChildren(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
        // Without an orderBy call, order and bounds go by key here; Firebase orders by priority.
        int c = byValue() ? compareValues(orderValue(a), orderValue(b)) : 0;
        return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
    }

    private int compareToBound(Map.Entry<String, Object> child, Object bound) {
        // Under orderByKey a number bound compares as text, 5 as "5.0"; Firebase refuses it.
        return byValue() ? compareValues(orderValue(child), bound) : compareKeys(child.getKey(), String.valueOf(bound));
    }

    /** Firebase value order: null, false, true, numbers, strings, then maps (all maps tie). */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }

    /** Firebase key order: keys that are 32-bit integers first, numerically, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    /** The key as an Integer when it is a canonical 32-bit integer ("7", "-3"; not "07" or "-0"). */
    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? Integer.valueOf((int) value) : null;
    }
}
