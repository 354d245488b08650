package com.dalvifen.dictbox;

/**
 * Told how far a ZipExtractor has got, in percent.
 */
public interface UnzipListener {
    void onUnzipProgress(int percent);
}
