/*
 * Holds a key string and a value string, both public and mutable.
 */
package com.dalvifen.dictbox.model;

public class TextPair {
    public String key;
    public String value;

    public TextPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

}
