/*
 * Part of the small working replacement of the Firebase Realtime Database written for this
 * project (see FirebaseDatabase): a place in the in-memory tree, with the calls the code makes.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    /** childPath may hold several keys separated by '/'. */
    public DatabaseReference child(String childPath) {
        List<String> result = new ArrayList<>(path);
        for (String key : childPath.split("/")) {
            if (key.length() > 0) {
                result.add(key);
            }
        }
        return new DatabaseReference(database, Collections.unmodifiableList(result));
    }

    /** A null value removes. */
    public void setValue(Object value) {
        database.write(this, value, null);
    }

    /** The listener is called once the value is stored. */
    public void setValue(Object value, CompletionListener listener) {
        database.write(this, value, listener);
    }

    public void removeValue(CompletionListener listener) {
        database.write(this, null, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(path, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.readOnce(path, listener);
    }
}
