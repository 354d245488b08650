/*
 * Small working replacement of the Firebase Realtime Database, written for this project from the
 * calls its code makes. One JSON-like tree per process, held in memory: objects are
 * Map<String, Object>, leaves are String, Long (whole numbers), Double (other numbers) or Boolean.
 * Writing null deletes, and maps left empty vanish. Listeners get their callbacks on the Android
 * main thread, as with the real service; writes may come from any thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The whole tree: null when empty, else a Map or a leaf. Guarded by this. */
    private Object root;
    private final List<ChildRegistration> childRegistrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized Object read(List<String> path) {
        return copy(nodeAt(path));
    }

    /**
     * Stores value (null removes) at path, posts the child events that the write causes, then the
     * completion, if any.
     */
    void write(final DatabaseReference ref, Object value,
               final DatabaseReference.CompletionListener completion) {
        Object stored = toStored(value);
        synchronized (this) {
            List<String> path = ref.path;
            List<Map<String, Object>> before = new ArrayList<>();
            for (ChildRegistration registration : childRegistrations) {
                before.add(isRelated(registration.path, path) ? childrenOf(copy(nodeAt(registration.path))) : null);
            }
            root = setAt(root, path, 0, stored);
            for (int i = 0; i < childRegistrations.size(); i++) {
                if (before.get(i) != null) {
                    ChildRegistration registration = childRegistrations.get(i);
                    postChildEvents(registration, before.get(i), childrenOf(copy(nodeAt(registration.path))));
                }
            }
            if (completion != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(null, ref);
                    }
                });
            }
        }
    }

    /** Registers the listener and posts a child-added event for every child already there. */
    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        ChildRegistration registration = new ChildRegistration(path, listener);
        childRegistrations.add(registration);
        postChildEvents(registration, new HashMap<String, Object>(), childrenOf(copy(nodeAt(path))));
    }

    synchronized void removeChildListener(List<String> path, ChildEventListener listener) {
        Iterator<ChildRegistration> it = childRegistrations.iterator();
        while (it.hasNext()) {
            ChildRegistration registration = it.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    synchronized void readOnce(List<String> path, final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(copy(nodeAt(path)));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private void postChildEvents(final ChildRegistration registration, Map<String, Object> before,
                                 Map<String, Object> after) {
        List<String> oldKeys = new ArrayList<>(before.keySet());
        Collections.sort(oldKeys);
        for (String key : oldKeys) {
            if (!after.containsKey(key)) {
                final DataSnapshot removed = new DataSnapshot(before.get(key));
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            registration.listener.onChildRemoved(removed);
                        }
                    }
                });
            }
        }
        List<String> newKeys = new ArrayList<>(after.keySet());
        Collections.sort(newKeys);
        String previous = null;
        for (String key : newKeys) {
            final DataSnapshot snapshot = new DataSnapshot(after.get(key));
            final String previousKey = previous;
            if (!before.containsKey(key)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            registration.listener.onChildAdded(snapshot, previousKey);
                        }
                    }
                });
            } else if (!before.get(key).equals(after.get(key))) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            registration.listener.onChildChanged(snapshot, previousKey);
                        }
                    }
                });
            }
            previous = key;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private Object nodeAt(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map) node).get(key);
        }
        return node;
    }

    /** Returns the new node for this level; null when nothing is left in it. */
    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        String key = path.get(index);
        Object child = setAt(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** True when one path lies on the other, so a write at one can change the children of the other. */
    private static boolean isRelated(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> childrenOf(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
    }

    /** Deep copy of a stored value, so no caller can change the tree. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            result.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return result;
    }

    /** Converts a value given to a write into the stored form. */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toStored(entry.getValue());
                if (child != null) {
                    result.put(String.valueOf(entry.getKey()), child);
                }
            }
            return result.isEmpty() ? null : result;
        }
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }

    private static class ChildRegistration {
        final List<String> path;
        final ChildEventListener listener;
        volatile boolean active = true;

        ChildRegistration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
