/*
 * Part of the small working replacement of the Firebase Realtime Database written for this
 * project (see FirebaseDatabase): a value read from the tree at one moment.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    /** A private copy: the tree and the callers never share it. */
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** In key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            List<String> keys = new ArrayList<>();
            for (Object key : map.keySet()) {
                keys.add((String) key);
            }
            Collections.sort(keys);
            for (String key : keys) {
                children.add(new DataSnapshot(map.get(key)));
            }
        }
        return children;
    }

    /** A Map, String, Long, Double, Boolean or null; a fresh copy each call. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }
}
