/*
 * Part of the small working replacement of the Firebase Realtime Database written for this
 * project (see FirebaseDatabase): callbacks about the children of one place in the tree.
 */
package com.google.firebase.database;

public interface ChildEventListener {
    /** A child's value changed. */
    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    /** A child was added (also sent for each child there when the listener is added). */
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    /** A child moved; the in-memory tree keeps children in key order, so this is never sent. */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    /** A child was removed: the snapshot holds its last value. */
    void onChildRemoved(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
