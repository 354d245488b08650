/*
 * Stand-in for Firebase Auth's Google provider, written for this project (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
