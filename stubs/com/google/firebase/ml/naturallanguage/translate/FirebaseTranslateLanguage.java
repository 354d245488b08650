/*
 * Stand-in for Firebase ML's language ids, written for this project (see
 * FirebaseNaturalLanguage). The caller keeps the id in an int, so each language code gets its
 * own number, given in the order the codes are first asked for.
 */
package com.google.firebase.ml.naturallanguage.translate;

import java.util.ArrayList;
import java.util.List;

public class FirebaseTranslateLanguage {
    private static final List<String> CODES = new ArrayList<>();

    private FirebaseTranslateLanguage() {
    }

    public static synchronized int languageForLanguageCode(String code) {
        if (!CODES.contains(code)) {
            CODES.add(code);
        }
        return CODES.indexOf(code);
    }
}
