package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DatabaseReference: a location in the in-process database, where values
 * are written. The Task of a write completes on the main thread.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, Query.segments(new ArrayList<>(this.path), path));
    }

    /** A new child under a unique key; later keys sort after earlier ones. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return lastKey();
    }

    /**
     * Stores a bean, Map, List, String, number or boolean here, replacing what was here; null
     * deletes.
     */
    public Task<Void> setValue(Object value) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        changes.put(path, value);
        return write(changes);
    }

    /** Sets only the named children (names may be paths), leaving the others. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            changes.put(Query.segments(new ArrayList<>(path), entry.getKey()), entry.getValue());
        }
        return write(changes);
    }

    private Task<Void> write(Map<List<String>, Object> changes) {
        database.write(changes);
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                done.setResult(null);
            }
        });
        return done.getTask();
    }
}
