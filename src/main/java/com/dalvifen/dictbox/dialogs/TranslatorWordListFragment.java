/*
 * Shows the entries of one word list, loaded by the "wordlist" argument, in an order that refresh
 * builds by inserting each entry at the top. The "EDITING" argument and setEditMode decide whether
 * rows show a delete button, which removes the word, saves the list and rebuilds the rows.
 * setReadOnly has to come before them, since it only limits later edit-mode changes. A tap on a
 * row ends the host activity with that word as its result, and becoming visible reports this
 * fragment to the host activity as the current one.
 */
package com.dalvifen.dictbox.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.activity.BookmarkTranslatorActivity;
import com.dalvifen.dictboxku.R;

/**
 * One list of the translator's word lists screen ("wordlist" argument, the translator's own file,
 * not one of the word lists): its texts, newest first,
 * with their translations. In edit mode each row has a delete button; a read-only list has none.
 * Tapping a text returns it to the caller (WORD_SELECTED_KEY).
 */
public class TranslatorWordListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Set by the host; while it is null, visibility changes are not reported to anyone.
     */
    public BookmarkTranslatorActivity activity;
    boolean readOnly;
    boolean editMode;
    WordList wordList;
    ArrayAdapter<WordEntry> adapter;

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setEditMode(boolean editMode) {
        // A read-only list never enters edit mode, whatever is asked: readOnly true with editMode
        // true leaves editMode false.
        this.editMode = editMode && !readOnly;
        // The first call, from onCreateView, comes before the adapter exists and only stores the
        // flag; later calls redraw the rows so delete buttons appear or vanish.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wordlist2, container, false);
        wordList = WordListManager.getInstance().loadListOrNew(getArguments().getString("wordlist"));
        setEditMode(getArguments().getBoolean("EDITING", false));
        adapter = new ArrayAdapter<WordEntry>(getActivity(), R.layout.listview_item_word) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every visible part and the click listener are set again on
                // each bind; skipping one would leave a previous entry's state on the row.
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.listview_item_word, parent, false);
                final WordEntry entry = getItem(position);
                ((TextView) row.findViewById(R.id.textView)).setText(entry.word);
                ((TextView) row.findViewById(R.id.textViewSub)).setText(entry.meaning);
                row.findViewById(R.id.checkBoxSelection).setVisibility(View.GONE);
                row.findViewById(R.id.imageViewWord).setVisibility(View.GONE);
                row.findViewById(R.id.frameSpeaker).setVisibility(View.GONE);
                View delete = row.findViewById(R.id.buttonDelete);
                // Read at bind time, so a change of edit mode shows on the next redraw.
                delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // The listener captures this row's entry, which is why it is replaced on each bind
                // instead of set once.
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wordList.removeWord(entry.word);
                        // The list is saved right away; refresh then rebuilds the rows from the
                        // same in-memory list, now without the removed word.
                        wordList.save(true);
                        refresh();
                    }
                });
                return row;
            }
        };
        // Filled before the adapter is attached, so the list shows its rows at once.
        refresh();
        ListView listView = (ListView) view.findViewById(R.id.listViewWords);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    /**
     * Clearing first keeps repeated calls from duplicating rows. Inserting each entry at position
     * 0 reverses the list's order: words a, b, c come out as c, b, a, so the list's last word is
     * shown first.
     */
    void refresh() {
        adapter.clear();
        for (WordEntry entry : wordList.getWords()) {
            adapter.insert(entry, 0);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the page becoming visible is reported, so the host's current fragment follows the
        // page the user sees.
        if (isVisibleToUser && activity != null) {
            activity.setCurrentFragment(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // The tapped row's word is the result under WORD_SELECTED_KEY, and finishing the host
        // activity delivers it to the caller.
        data.putExtra(AppConstants.WORD_SELECTED_KEY, adapter.getItem(position).word);
        getActivity().setResult(android.app.Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
