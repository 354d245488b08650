/*
 * Stand-in for Firebase Auth's credential, written for this project (see FirebaseAuth). Nothing
 * ever checks it, since sign-in always fails here.
 */
package com.google.firebase.auth;

public class AuthCredential {
    AuthCredential() {
    }
}
