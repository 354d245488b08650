/*
 * Part of the small working replacement of the Firebase Realtime Database written for this
 * project (see FirebaseDatabase). The in-memory tree never fails, so no error is ever made and
 * completions get null.
 */
package com.google.firebase.database;

public class DatabaseError {
}
