/*
 * Stand-in for Firebase ML's on-device translator, written for this project (see
 * FirebaseNaturalLanguage): there is no model, so every translation fails.
 */
package com.google.firebase.ml.naturallanguage.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseTranslator {
    public FirebaseTranslator() {
    }

    public Task<String> translate(String text) {
        return Tasks.forException(new FirebaseException("No translation model is available"));
    }
}
