package com.dalvifen.dictbox.model;

/**
 * A web site as the browser's history, bookmark and preset lists show it.
 */
public interface SiteInfo {
    String name();

    String url();

    /** Newest first when compared in descending order. */
    String getSortKey();
}
