/*
 * Stand-in for Firebase Auth's signed-in user, written for this project (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
