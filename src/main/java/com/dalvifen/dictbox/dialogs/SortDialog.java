package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvifen.dictbox.adapters.CopyListAdapter;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictboxku.R;

import java.util.ArrayList;

/**
 * Picks the sort order of the word lists: a tap hands the listener a group of type 5 whose title
 * is the order ("By Date", "By Word" or "By Count").
 */
public class SortDialog extends WordListDialog {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle(getString(R.string.action_sort));
		View view = inflater.inflate(R.layout.popup_item_lists, container, false);
		ListView listView = (ListView) view.findViewById(R.id.listWords);
		listView.setOnItemClickListener(this);

		wordLists = new ArrayList<BookmarkGroup>();
		wordLists.add(new BookmarkGroup("By Date", "", 5));
		wordLists.add(new BookmarkGroup("By Word", "", 5));
		wordLists.add(new BookmarkGroup("By Count", "", 5));
		listView.setAdapter(new CopyListAdapter(wordLists));
		return view;
	}
}
