package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DataSnapshot: the data at a location (or a query's view of it) at the
 * time of an event.
 */
public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    /** The children in key order; none when this is a leaf or empty. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : FirebaseDatabase.children(node).entrySet()) {
            children.add(new DataSnapshot(child.getKey(), child.getValue()));
        }
        return children;
    }

    /**
     * The data as valueType, null when nothing is here. Properties the class lacks are ignored and
     * numbers are converted to its types.
     */
    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : FirebaseDatabase.MAPPER.convertValue(plain(node), valueType);
    }

    /**
     * A node as plain maps, or as a list when its keys are the indexes 0, 1, ... with fewer than
     * half missing, as Firebase reads back a stored list.
     */
    private static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = FirebaseDatabase.children(node);
        int max = -1;
        for (String key : children.keySet()) {
            Integer index = FirebaseDatabase.asInt(key);
            max = index == null || index < 0 ? Integer.MAX_VALUE : Math.max(max, index);
        }
        if (max < 2 * children.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(plain(children.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            map.put(child.getKey(), plain(child.getValue()));
        }
        return map;
    }
}
