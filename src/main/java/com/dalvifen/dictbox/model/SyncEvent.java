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
    /** A sound download's end ("STOP_DOWNLOAD_ANIMATION"): the speaker that asked, and whether to retry with speech. */
    public long id;
    public String soundKey;
    public boolean loading;
    public boolean retry;

    public SyncEvent(String message) {
        this.message = message;
    }

    public SyncEvent(String message, long id, String soundKey, boolean loading, String word, String language,
                     boolean retry) {
        this.message = message;
        this.id = id;
        this.soundKey = soundKey;
        this.loading = loading;
        this.word = word;
        this.language = language;
        this.retry = retry;
    }
}
