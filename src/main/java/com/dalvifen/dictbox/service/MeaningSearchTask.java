/*
 * Looks up the trimmed word on a worker thread, then posts the matches to the main looper, where
 * MeaningResultUpdater checks that they still match the search box before showing them.
 */
package com.dalvifen.dictbox.service;

import android.os.Handler;
import android.os.Looper;

import com.dalvifen.dictbox.DictManager;
import com.dalvifen.dictbox.WordItem;

import java.util.List;

class MeaningSearchTask implements Runnable {
    final ServiceFloating floating;
    final String word;

    MeaningSearchTask(ServiceFloating floating, String word) {
        this.floating = floating;
        this.word = word;
    }

    @Override
    public void run() {

        List<WordItem> results = DictManager.getInstance().searchWord(word.trim(), null);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new MeaningResultUpdater(this, results));
    }
}
