/*
 * Stand-in for Firebase Auth, written for this project from the calls its code makes. No Google
 * account exists here, so signing in with a credential always fails; no user is signed in unless
 * a test's own call to signInForTest signs one in.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** null unless signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Always a failed task: there is no account service here. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new FirebaseException("No sign-in service is available"));
    }

    /** For tests only: makes a user with this email the current user. The app never calls it. */
    public void signInForTest(String email) {
        currentUser = new FirebaseUser(email);
    }
}
