package com.dalvifen.dictbox;

/**
 * Told when a full-screen ad is about to show and when it is closed (or none was shown).
 */
public interface FullAdCallback {
    void onFullAdShown();

    void onFullAdClosed();
}
