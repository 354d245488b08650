package com.dalvifen.dictbox.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.adapters.CopyListAdapter;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictboxku.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists copy targets, leaving out the list named by currentList.
 */
public class CopyToDialog extends WordListDialog {

	public String currentList = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle(getString(R.string.copy_to));	
		TextView titleView = (TextView) getDialog().findViewById(
	            android.R.id.title);

		if (titleView != null)
		{
			// 15 raw pixels, not converted from dp as the parent dialog does.
			titleView.setPadding(15,15,15,15);
			titleView.setGravity(Gravity.CENTER_VERTICAL
	                | Gravity.LEFT);
		}
		
		View view = inflater.inflate(R.layout.popup_item_lists, container,
				false);
		// get reference to the ListView defined in the layout
		final ListView listView = (ListView) view.findViewById(R.id.listWords);
		// set a click listener on the ListView and handle the click event
		listView.setOnItemClickListener(this);
		
		wordLists = new ArrayList<BookmarkGroup>();

		// Skipping the current list keeps a list from being offered as a copy target for itself.
		if (!currentList.equals("History"))
			wordLists.add(new BookmarkGroup(this.getString(R.string.wordlist_history),  "History", 4));
		
		if (!currentList.equals("Bookmarks"))
			wordLists.add(new BookmarkGroup(this.getString(R.string.wordlist_bookmark), "Bookmarks", 1));
		
		if (!currentList.equals("Remembered"))
			wordLists.add(new BookmarkGroup(this.getString(R.string.wordlist_remember), "Remembered", 8));
		
		
		List<BookmarkGroup> loadedWordLists = this.loadWordLists();
		
		for (int i = 0;i < loadedWordLists.size();i ++) {
			// Custom lists are matched against currentList by name, not by display title.
			if (loadedWordLists.get(i).name.equals(currentList)) {
				continue;
			}
			wordLists.add(loadedWordLists.get(i));
		}
		// The new-list entry is always added, and always last.
		wordLists.add(new BookmarkGroup(this.getString(R.string.wordlist_new_list), "NewList", 9));
		

		CopyListAdapter adapter = new CopyListAdapter(wordLists);
        // set the adapter for the ListView
        listView.setAdapter(adapter);
		
		return view;
	}	
	
}
