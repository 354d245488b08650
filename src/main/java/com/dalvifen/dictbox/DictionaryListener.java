package com.dalvifen.dictbox;

/**
 * Follows the first-run extraction of the bundled dictionaries (DictsExtractionTask), and the
 * dictionary downloads (DictBoxApp.addListener): a dictionary that came in makes the word shown be
 * looked up again.
 */
public interface DictionaryListener extends DictDownload.DictDownloadListener {
    void onExtractionStarted();

    void onExtractProgress(int percent);

    void onDictsExtracted();

    void onSearchRefresh(String query, String error);

    @Override
    default void onDownloadProgress(DictDownload d, int percent) {
    }

    @Override
    default void onDownloadDone(DictDownload d, boolean success) {
        if (success) {
            onSearchRefresh(null, null);
        }
    }
}
