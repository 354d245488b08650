/*
 * Stand-in for Firebase ML's translator options, written for this project (see
 * FirebaseNaturalLanguage). With no model to pick, the languages are not kept.
 */
package com.google.firebase.ml.naturallanguage.translate;

public class FirebaseTranslatorOptions {
    FirebaseTranslatorOptions() {
    }

    public static class Builder {
        public Builder setSourceLanguage(int language) {
            return this;
        }

        public Builder setTargetLanguage(int language) {
            return this;
        }

        public FirebaseTranslatorOptions build() {
            return new FirebaseTranslatorOptions();
        }
    }
}
