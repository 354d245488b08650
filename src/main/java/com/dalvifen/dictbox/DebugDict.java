package com.dalvifen.dictbox;

/**
 * A dictionary for testing ("dbgdict"), loaded but kept out of the dictionary list.
 */
public class DebugDict extends BaseDict {
    public DebugDict(String ifoBasePath, boolean system) {
        super(ifoBasePath, system);
    }
}
