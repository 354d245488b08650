package com.dalvifen.dictbox;

/**
 * Told when a dictionary download fetched by UrlFetchTask starts and ends.
 */
public interface AppEventListener {
    void onDownloadStarted();

    void onDownloadFinished();
}
