package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.ListedWord;

import java.util.Comparator;

/**
 * Newest first, by the sortable creation date.
 */
public class ByDateComparator implements Comparator<ListedWord> {
    @Override
    public int compare(ListedWord a, ListedWord b) {
        return b.getSortableDate().compareTo(a.getSortableDate());
    }
}
