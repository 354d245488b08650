package com.dalvifen.dictbox;

/**
 * Follows the first-run extraction of the bundled dictionaries (PreferencesFetchTask).
 */
public interface DictionaryListener {
    void onExtractionStarted();

    void onExtractProgress(int percent);

    void onDictsExtracted();
}
