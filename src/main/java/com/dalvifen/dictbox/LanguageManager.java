package com.dalvifen.dictbox;

import com.dalvifen.dictbox.model.LocalTranslator;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;

/**
 * The languages of on-device translation: the pairs LocalTranslator can translate with the
 * language data on this device.
 */
public class LanguageManager {
    static LanguageManager instance;
    LocalTranslator translator;

    public static synchronized LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    public void load() {
        translator = new LocalTranslator(DictBoxApp.getInstance());
    }

    /** The translator's code of a dictionary language: "pt-BR" gives "pt". */
    public String toTranslateCode(String lang) {
        return lang.split("-")[0];
    }

    public boolean isSupportedPair(String sourceLang, String targetLang) {
        if (translator == null) {
            load();
        }
        return translator.canTranslate(sourceLang, targetLang);
    }

    /** Gets the pair's on-device translator ready (the served SDK fetches its model; the stand-in has none). */
    public void loadPair(String sourceLang, String targetLang) {
        FirebaseNaturalLanguage.getInstance().getTranslator(new FirebaseTranslatorOptions.Builder()
                .setSourceLanguage(FirebaseTranslateLanguage.languageForLanguageCode(toTranslateCode(sourceLang)))
                .setTargetLanguage(FirebaseTranslateLanguage.languageForLanguageCode(toTranslateCode(targetLang)))
                .build());
    }
}
