package com.dalvifen.dictbox;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * The built-in pictures source ("wikipic") of the meaning page. A word's picture is kept in the
 * files under images/: the full-size original and its thumbnail.
 */
public class ImageSearchSource extends NullSource {
    /** Tag of this source's requests, for cancelRequests. */
    public String requestTag;
    /** Set: a search does not answer with the picture already saved for the word. */
    public boolean skipLocalCache;
    /** Set: a search answers from the saved pictures only, never online. */
    public boolean cachedOnly;
    /** Set: search answers within the call; otherwise on the main thread afterwards. */
    public boolean synchronous;

    public ImageSearchSource(boolean builtin) {
        super("wikipic");
        this.system = builtin;
    }

    /** The cached thumbnail of a word's picture (the word lists show it when it is there). */
    public static String getThumbPath(String word) {
        return DictBoxApp.getInternalFilesPath() + "/images/thumbs/" + word;
    }

    /** The cached full-size picture of a word. */
    public static String getOriginPath(String word) {
        return DictBoxApp.getInternalFilesPath() + "/images/origins/" + word;
    }

    public static boolean hasOriginal(String word) {
        return new File(getOriginPath(word)).exists();
    }

    @Override
    public String getDisplayName() {
        return "Pictures";
    }

    /** Answers with the path of the word's saved picture, or null when there is none. */
    @Override
    public void search(final String word, final ResultListener listener) {
        final String path = !skipLocalCache && hasOriginal(word) ? getOriginPath(word) : null;
        Runnable answer = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(ImageSearchSource.this, word, path, path != null);
                }
            }
        };
        if (synchronous) {
            answer.run();
        } else {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }

    /** The id of the pictures block on the meaning page, which its Pictures tab shows. */
    public String getHashTag(String word) {
        return getId();
    }

    public void cancelRequests(String tag) {
        OnlineDictFetcher.getInstance().getRequestQueue().cancelAll(tag);
    }
}
