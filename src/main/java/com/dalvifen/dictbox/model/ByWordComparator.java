package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordItem2;

import java.util.Comparator;

/**
 * Alphabetical, ignoring case.
 */
public class ByWordComparator implements Comparator<WordItem2> {
    @Override
    public int compare(WordItem2 a, WordItem2 b) {
        return a.getWord().compareToIgnoreCase(b.getWord());
    }
}
