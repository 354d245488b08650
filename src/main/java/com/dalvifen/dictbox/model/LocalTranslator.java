/*
 * Translates text on the device through Firebase ML when both languages are among the installed
 * codes stored in the app's root JSON. Callers check canTranslate first. translate reports loading
 * at once and later reports success or failure to the listener, and every listener call carries
 * mode 3.
 */
package com.dalvifen.dictbox.model;

import android.content.Context;

import com.dalvifen.dictbox.DictBoxApp;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;

import org.json.JSONArray;

/**
 * On-device translation with the language data installed on this device (the codes stored under
 * INSTALLED_LANGUAGES_KEY). Results reach the listener like GoogleTranslator's.
 */
public class LocalTranslator {
    public static final String INSTALLED_LANGUAGES_KEY = "offline-translation-langs";
    /**
     * Tags each listener call this class makes.
     */
    static final int TRANSLATION_MODE = 3;

    Context context;
    GoogleTranslator.TranslationListener listener;

    public LocalTranslator(Context context) {
        this.context = context;
    }

    public void setListener(GoogleTranslator.TranslationListener listener) {
        this.listener = listener;
    }

    /**
     * Both languages must be installed: with ["en","ku"] stored, en to ku gives true, but en to fr
     * gives false.
     */
    public boolean canTranslate(String sourceLang, String targetLang) {
        return isInstalled(sourceLang) && isInstalled(targetLang);
    }

    boolean isInstalled(String lang) {
        // Read from the root JSON on every check, so a newly stored code counts at once; a missing
        // key means nothing is installed.
        JSONArray installed = DictBoxApp.getRootJson().optJSONArray(INSTALLED_LANGUAGES_KEY);
        if (installed != null) {
            for (int i = 0; i < installed.length(); i++) {
                // The stored code must match exactly, including case.
                if (installed.optString(i).equals(lang)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void translate(String text, String sourceLang, String targetLang) {
        if (listener != null) {
            // Loading is reported before the asynchronous request starts, so the listener sees it
            // ahead of any result.
            listener.onLoading(TRANSLATION_MODE);
        }
        FirebaseTranslatorOptions options = new FirebaseTranslatorOptions.Builder()
                .setSourceLanguage(FirebaseTranslateLanguage.languageForLanguageCode(sourceLang))
                .setTargetLanguage(FirebaseTranslateLanguage.languageForLanguageCode(targetLang))
                .build();
        // The result arrives later through the task's listeners, which read the field only then,
        // so whichever listener is set at that time gets it and a null one drops it.
        FirebaseNaturalLanguage.getInstance().getTranslator(options).translate(text)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (listener != null) {
                            listener.onTranslated(TRANSLATION_MODE, result, false);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (listener != null) {
                            // A failure reaches the listener only as an error for this mode; the
                            // exception itself is not passed on.
                            listener.onError(TRANSLATION_MODE);
                        }
                    }
                });
    }
}
