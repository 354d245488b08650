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

    /** child(path): path may hold several keys separated by '/'. */
    public DatabaseReference a(String childPath) {
        List<String> result = new ArrayList<>(path);
        for (String key : childPath.split("/")) {
            if (key.length() > 0) {
                result.add(key);
            }
        }
        return new DatabaseReference(database, Collections.unmodifiableList(result));
    }

    /** setValue(value): null removes. */
    public void a(Object value) {
        database.write(this, value, null);
    }

    /** setValue(value, listener): the listener is called once the value is stored. */
    public void a(Object value, CompletionListener listener) {
        database.write(this, value, listener);
    }

    /** removeValue(listener). */
    public void a(CompletionListener listener) {
        database.write(this, null, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    /** removeEventListener(listener). */
    public void a(ChildEventListener listener) {
        database.removeChildListener(path, listener);
    }

    /** addListenerForSingleValueEvent(listener). */
    public void a(ValueEventListener listener) {
        database.readOnce(path, listener);
    }
}
