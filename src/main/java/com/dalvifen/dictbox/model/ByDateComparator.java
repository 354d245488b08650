package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordItem2;

import java.util.Comparator;

/**
 * Newest first, by the sortable creation date.
 */
public class ByDateComparator implements Comparator<WordItem2> {
    @Override
    public int compare(WordItem2 a, WordItem2 b) {
        return b.getSortableDate().compareTo(a.getSortableDate());
    }
}
