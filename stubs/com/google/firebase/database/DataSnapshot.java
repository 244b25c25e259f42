// In-memory replacement for the Firebase class DataSnapshot, for builds and tests here: an
// immutable copy of one node of the in-memory tree (or of a query result), taken when it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value; // null, a leaf, or a LinkedHashMap (in order) of leaves and such maps

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    /** String, Long, Double or Boolean; a HashMap for a node, or an ArrayList when its keys look like indexes. */
    public Object getValue() {
        return export(value);
    }

    public DataSnapshot child(String path) {
        String[] segments = FirebaseDatabase.segments(path);
        return new DataSnapshot(segments.length == 0 ? key : segments[segments.length - 1],
                FirebaseDatabase.nodeAt(value, segments));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    private static Object export(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object k : map.keySet()) {
            Integer index = Query.intKey((String) k);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2L * map.size()) { // Firebase's array heuristic
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(export(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            result.put((String) e.getKey(), export(e.getValue()));
        }
        return result;
    }
}
