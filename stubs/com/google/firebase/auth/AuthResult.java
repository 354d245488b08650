/*
 * Stand-in for Firebase Auth's sign-in result, written for this project (see FirebaseAuth).
 * Sign-in never succeeds here, so no result is ever made.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
