package com.dalvifen.dictbox.model;

import java.util.Map;

/**
 * An EventBus event. message names what happened, for example
 * AppConstants.NOTIFICATION_WORD_LIST_CHANGED; userInfo carries the details and sender the object
 * that posted it (the WordList for list changes).
 */
public class SyncEvent {
    public String message;
    public Map userInfo;
    public Object sender;
    /** The word to speak and its language (event "TRY_PLAY_OFFLINE"). */
    public String word;
    public String language;

    public SyncEvent(String message) {
        this.message = message;
    }
}
