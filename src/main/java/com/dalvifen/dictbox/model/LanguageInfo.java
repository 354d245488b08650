package com.dalvifen.dictbox.model;

import java.util.Locale;

/**
 * A language code with its English name, for example "ku" with "Kurdish".
 */
public class LanguageInfo {
    public String code;
    public String name;

    public LanguageInfo(String code) {
        this.code = code;
        this.name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
    }
}
