package com.dalvifen.dictbox.manager;

/**
 * Whether the speech feature is on (the main screen stops it at start and when it is switched
 * off), and whether the word lists wait for a sync (set when a word is marked remembered).
 */
public class FeatureManager {
    static FeatureManager instance;
    boolean active;
    boolean needsSync;

    public static synchronized FeatureManager getInstance() {
        if (instance == null) {
            instance = new FeatureManager();
        }
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void stop() {
        active = false;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }
}
