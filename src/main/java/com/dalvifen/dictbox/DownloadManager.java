package com.dalvifen.dictbox;

import com.dalvifen.dictbox.model.SoundItemCompleted;
import com.dalvifen.dictbox.model.SyncEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.Map;

/**
 * The main screen's sounds: SoundPlayer downloads and plays the word's sound, then the caller's
 * event (STOP_DOWNLOAD_ANIMATION) is posted so the speaker that asked stops its loading mark.
 * SoundPlayer speaks the word itself when no sound file comes, so the event goes back with retry
 * cleared.
 */
public class DownloadManager {
    static DownloadManager instance;
    final Map<Long, SyncEvent> pending = new HashMap<>();
    /** Request ids below SoundPlayer's own (-1) and the lists' (times), so replies are told apart. */
    long lastRequestId = -1;

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public void downloadSound(String word, String lang, String playAfterLoaded, boolean offlineOnly,
                              SyncEvent doneEvent, boolean online) {
        long requestId = --lastRequestId;
        doneEvent.retry = false;
        pending.put(requestId, doneEvent);
        SoundPlayer.getInstance().playWordInLanguage(word, lang, "true".equals(playAfterLoaded), false, requestId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSoundItemCompleted(SoundItemCompleted event) {
        SyncEvent doneEvent = pending.remove(event.requestId);
        if (doneEvent != null) {
            EventBus.getDefault().post(doneEvent);
        }
    }

    /** A sound file that came by other means is played from SoundPlayer's cache. */
    public void onSoundDownloaded(String word, String lang, String filePath, boolean playAfter,
                                  boolean showLangToast, boolean retryOffline) {
        if (playAfter) {
            SoundPlayer.getInstance().playWordInLanguage(word, lang, true, showLangToast, 0);
        }
    }
}
