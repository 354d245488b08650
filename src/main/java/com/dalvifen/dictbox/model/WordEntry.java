/*
 * Holds a word with an int code and a translation; the two-argument constructor sets translation
 * to "" rather than null.
 */
package com.dalvifen.dictbox.model;

public class WordEntry {
    public String word;
    public int code;
    public String translation;

    public WordEntry(int code, String word) {
        this.word = word;
        this.code = code;
        this.translation = "";
    }

    public WordEntry(int code, String word, String translation) {
        this.word = word;
        this.code = code;
        this.translation = translation;
    }


}
