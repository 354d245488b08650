package com.dalvifen.dictbox;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Search as you type on the main screen, off the main thread: the enabled dictionaries' words
 * starting with the text (only the app language's dictionaries when the "only" box is ticked)
 * become the list, unless the input has changed meanwhile.
 */
public class SearchRunnable implements Runnable {
    final MainActivity activity;
    final String text;

    public SearchRunnable(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        String lang = activity.checkBox.isChecked() ? DictBoxApp.getInstance().getLanguageCode() : null;
        final List<WordItem> items = DictManager.getInstance().searchWord(text.trim(), lang);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (text.equals(activity.searchInput2.getText().toString())) {
                    activity.wordItems = items;
                    activity.refreshFilterAdapter();
                }
            }
        });
    }
}
