/*
 * Part of the small working replacement of the Firebase Realtime Database written for this
 * project (see FirebaseDatabase): receives the value of one place in the tree.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
