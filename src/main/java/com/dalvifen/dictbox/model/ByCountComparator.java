package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.ListedWord;

import java.util.Comparator;

/**
 * Most looked-up first; equal counts keep their order.
 */
public class ByCountComparator implements Comparator<ListedWord> {
    @Override
    public int compare(ListedWord a, ListedWord b) {
        return b.getCount() - a.getCount();
    }
}
