package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database client: an in-process database, a tree of values
 * under string keys, kept for the life of the app process (one tree per FirebaseApp). Inner nodes
 * are TreeMaps in key order, leaves are String, Long, Double or Boolean; a node is never changed
 * once in the tree (writes copy the path they change), so snapshots can share it. Listeners are
 * called on the main thread after the call that added them, or changed their data, returns.
 */
public class FirebaseDatabase {

    /** Maps beans to and from the tree under the property names of their getters and fields. */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /** Firebase's key order: keys that are 32-bit integers first, by value, then the others. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return x != null ? -1 : y != null ? 1 : a.compareTo(b);
        }
    };

    private static long pushCount;

    private static FirebaseDatabase instance;

    private final FirebaseApp app;
    private Object root;
    /** Each entry is {Query, ValueEventListener or ChildEventListener}, in the order added. */
    private final List<Object[]> listeners = new ArrayList<>();

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Query.segments(new ArrayList<String>(), path));
    }

    synchronized Object root() {
        return root;
    }

    /**
     * Writes each value (a bean, Map, List, String, number, boolean, or null to delete) at its
     * path, then tells the listeners.
     */
    synchronized void write(Map<List<String>, Object> changes) {
        Object oldRoot = root;
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            root = with(root, change.getKey(), 0, toNode(change.getValue()));
        }
        for (Object[] entry : listeners) {
            raiseEvents((Query) entry[0], entry[1], oldRoot, root, false);
        }
    }

    /** Adds a lasting listener; it hears the data now there, then every change. */
    synchronized void listen(Query query, Object listener) {
        listeners.add(new Object[]{query, listener});
        raiseEvents(query, listener, null, root, true);
    }

    /** Removes a lasting listener; it hears no later change. */
    synchronized void unlisten(Object listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i)[1] == listener) {
                listeners.remove(i);
            }
        }
    }

    /**
     * Posts the events that take the query's view of oldRoot to its view of newRoot; a value
     * listener hears only a change, or the data now there when it is new.
     */
    private void raiseEvents(Query query, Object listener, Object oldRoot, Object newRoot, boolean added) {
        final Object oldView = query.view(oldRoot);
        final Object newView = query.view(newRoot);
        if (listener instanceof ValueEventListener) {
            final ValueEventListener valueListener = (ValueEventListener) listener;
            if (added || !equal(oldView, newView)) {
                final DataSnapshot snapshot = new DataSnapshot(query.lastKey(), newView);
                post(new Runnable() {
                    @Override
                    public void run() {
                        valueListener.onDataChange(snapshot);
                    }
                });
            }
            return;
        }
        final ChildEventListener childListener = (ChildEventListener) listener;
        final Map<String, Object> before = children(oldView);
        Map<String, Object> after = children(newView);
        for (final String key : before.keySet()) {
            if (!after.containsKey(key)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        childListener.onChildRemoved(new DataSnapshot(key, before.get(key)));
                    }
                });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : after.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            final String previousKey = previous;
            if (!before.containsKey(child.getKey())) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        childListener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!equal(before.get(child.getKey()), child.getValue())) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        childListener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
            previous = child.getKey();
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A unique key that sorts after every earlier one: the time in milliseconds and a counter. */
    static synchronized String pushKey() {
        return String.format(Locale.ROOT, "%015d-%09d", System.currentTimeMillis(), ++pushCount);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof TreeMap ? (Map<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
    }

    /** A copy of node with value at path; empty inner nodes are dropped, as nulls are. */
    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        copy.putAll(children(node));
        String key = path.get(index);
        Object child = with(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * A value as a tree node: numbers become Long or Double, maps and lists inner nodes (a list
     * under the keys 0, 1, ...), beans go through the mapper.
     */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return value instanceof Double || value instanceof Float
                    ? (Object) ((Number) value).doubleValue() : (Object) ((Number) value).longValue();
        }
        if (value instanceof Map || value instanceof List) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    putChild(node, String.valueOf(i), list.get(i));
                }
            } else {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putChild(node, String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            return node.isEmpty() ? null : node;
        }
        return toNode(MAPPER.convertValue(value, Object.class));
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (Integer) (int) value : null;
    }
}
