package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordItem2;

import java.util.Comparator;

/**
 * Most looked-up first; equal counts keep their order.
 */
public class ByCountComparator implements Comparator<WordItem2> {
    @Override
    public int compare(WordItem2 a, WordItem2 b) {
        return b.getCount() - a.getCount();
    }
}
