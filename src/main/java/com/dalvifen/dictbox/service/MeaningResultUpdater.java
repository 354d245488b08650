/*
 * Runs on the main thread once a background suggestion lookup finishes, and puts its matches into
 * the popup's word list. It reaches the dialog state through the task that ran the lookup: the
 * search box, wordList and lastWord. A lookup that finishes after the user has typed further is
 * thrown away, so an older search cannot replace the list for newer text.
 */
package com.dalvifen.dictbox.service;

import android.view.View;

import com.dalvifen.dictbox.WordItem;
import com.dalvifen.dictbox.ListedWord;
import com.dalvifen.dictboxku.R;

import java.util.List;

class MeaningResultUpdater implements Runnable {
    MeaningResultUpdater(MeaningSearchTask meaningSearchTask,
								List<WordItem> results) {
        this.searchTask = meaningSearchTask;
        this.results = results;

    }

    final MeaningSearchTask searchTask;
    final List<WordItem> results;

    @Override
    public void run() {

        // skip results for text that has changed in the meantime
        if (searchTask.word.equals(searchTask.floating.searchEdit.getText().toString())) {
			// An empty list gets one row carrying the typed word and the translate-online label,
			// marked as a translation item so WordListAdapter shows the label. The list is
			// therefore never shown blank.
			if (results != null && results.size() == 0) {

                WordItem item = new WordItem(searchTask.word, null);
                item.translation = searchTask.floating.getString(R.string.translate_online);
                item.translationItem = true;
                item.pronunciation = "";
                this.results.add(item);
                ServiceFloating.WordListAdapter searchListResultAdapter = searchTask.floating.new WordListAdapter(
                        searchTask.floating.getApplicationContext(),
							R.layout.listview_item_word_popup,
							this.results.toArray(new ListedWord[0]));

                searchTask.floating.wordList.setAdapter(searchListResultAdapter);
                // lastWord equals the box text right after Enter or a list tap, so the suggestions
                // stay hidden over the meaning just shown. Any other text makes them visible.
                if (searchTask.word.equals(searchTask.floating.lastWord)) {
                    searchTask.floating.wordList.setVisibility(View.GONE);
                } else {
                    searchTask.floating.wordList.setVisibility(View.VISIBLE);
                }

            } else {
                ServiceFloating.WordListAdapter searchListResultAdapter = searchTask.floating.new WordListAdapter(
                        searchTask.floating.getApplicationContext(),
							R.layout.listview_item_word_popup,
							this.results.toArray(new ListedWord[0]));

                searchTask.floating.wordList.setAdapter(searchListResultAdapter);
                if (searchTask.word.equals(searchTask.floating.lastWord)) {
                    searchTask.floating.wordList.setVisibility(View.GONE);
                } else {
                    searchTask.floating.wordList.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
