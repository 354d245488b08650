/*
 * Orders listed words alphabetically while ignoring case, so "apple" comes before "Banana".
 */
package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.ListedWord;

import java.util.Comparator;

/**
 * Alphabetical, ignoring case.
 */
public class ByWordComparator implements Comparator<ListedWord> {
    @Override
    public int compare(ListedWord a, ListedWord b) {
        return a.getWord().compareToIgnoreCase(b.getWord());
    }
}
