package com.dalvifen.dictbox.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictboxku.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The words of a list in the order of its flash cards, one numbered row each; the row at
 * selectedPosition (the card showing) is marked.
 */
public class FlashCardWordListAdapter extends BaseAdapter {
    public int selectedPosition;
    List<WordEntry> words = new ArrayList<WordEntry>();
    int[] randomIndexes;
    String title = "";

    /** The list saved under this name; the built-in lists (by type) get their screen titles. */
    public void setWordList(String name, int type) {
        words = WordListManager.getInstance().loadList(name).words;
        int titleId = type == 4 ? R.string.wordlist_history : type == 1 ? R.string.wordlist_bookmark
                : type == 6 ? R.string.wordlist_notes : type == 8 ? R.string.wordlist_remember : 0;
        title = titleId != 0 ? DictBoxApp.getInstance().getString(titleId) : name;
    }

    /** Row i shows the word at randomIndexes[i] of the list (cards in another order). */
    public void setRandomIndexes(int[] indexes) {
        randomIndexes = indexes;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getCount() {
        return randomIndexes != null ? randomIndexes.length : words.size();
    }

    @Override
    public WordEntry getItem(int position) {
        return words.get(randomIndexes != null ? randomIndexes[position] : position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_simplerow, parent, false));
        row.setText((position + 1) + ". " + getItem(position).getWord());
        row.setBackgroundResource(position == selectedPosition ? R.color.flashcard_selected_row : 0);
        return row;
    }
}
