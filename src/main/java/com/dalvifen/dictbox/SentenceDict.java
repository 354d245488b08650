package com.dalvifen.dictbox;

/**
 * A dictionary of example sentences (file names with "sents_"). It gets no speaker buttons.
 */
public class SentenceDict extends BaseDict {
    public SentenceDict(String ifoBasePath, boolean system) {
        super(ifoBasePath, system);
    }
}
