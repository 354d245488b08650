package com.dalvifen.dictbox;

/**
 * A dictionary without entries that holds the first place in the dictionary order.
 */
public class PlaceholderDict extends BaseDict {
    public PlaceholderDict() {
        super("placeholder");
    }
}
