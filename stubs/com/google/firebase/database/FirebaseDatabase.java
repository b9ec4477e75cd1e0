// Stand-in for Firebase Realtime Database (not served here): one in-memory JSON tree with value listeners.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final FirebaseApp app;

    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    /** One instance per initialized FirebaseApp. */
    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    /** Plain: the tree stays in memory either way. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * Stand-in's own seeding: replaces the whole tree with the parsed JSON and notifies listeners.
     * Integral numbers become Long, others Double; arrays become maps keyed "0", "1", ...
     */
    public void loadJson(String json) {
        Object parsed;
        try {
            parsed = new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
        Object newRoot = Nodes.normalize(parsed);
        synchronized (this) {
            replaceRoot(newRoot);
        }
    }

    synchronized Object read(List<String> path) {
        return Nodes.get(root, path);
    }

    void write(List<String> path, Object value) {
        Object node = Nodes.normalize(value);
        synchronized (this) {
            replaceRoot(Nodes.put(root, path, 0, node));
        }
    }

    /** Delivers the value at path once, later; a persistent listener again after each change there. */
    synchronized void listen(List<String> path, ValueEventListener listener, boolean persistent) {
        if (persistent) {
            // Nothing ever removes a registration, as there's no removeEventListener, so a
            // persistent listener keeps getting changes for as long as this instance lives.
            registrations.add(new Registration(path, listener, Nodes.get(root, path)));
        }
        deliver(path, listener);
    }

    /** Caller holds the lock. */
    private void replaceRoot(Object newRoot) {
        root = newRoot;
        for (Registration registration : registrations) {
            Object current = Nodes.get(root, registration.path);
            if (!Objects.equals(current, registration.lastValue)) {
                registration.lastValue = current;
                deliver(registration.path, registration.listener);
            }
        }
    }

    /** Posts to the main thread; the snapshot is taken when the call runs. */
    private void deliver(final List<String> path, final ValueEventListener listener) {
        // The snapshot is read when the call runs, so two quick writes can give two calls with the
        // latest value, not one per value; onCancelled is never called.
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(read(path))));
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object lastValue;

        Registration(List<String> path, ValueEventListener listener, Object lastValue) {
            this.path = path;
            this.listener = listener;
            this.lastValue = lastValue;
        }
    }
}
