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

/**
 * Offers only the two fixed dbs lists; no custom lists and no new-list entry.
 */
public class CopyToDbsDialog extends WordListDialog {

	public String currentList = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle(getString(R.string.copy_to));
		TextView titleView = (TextView) getDialog().findViewById(
	            android.R.id.title);	
		if (titleView != null) {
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

		// Keys here differ from CopyToDialog, so currentList must hold a dbs key to exclude
		// anything.
		if (!currentList.equals("dbsHistory")) 
			wordLists.add(new BookmarkGroup(getString(R.string.wordlist_history), "dbsHistory", 4));
		
		if (!currentList.equals("dbsBookmark"))
			wordLists.add(new BookmarkGroup(getString(R.string.wordlist_bookmark), "dbsBookmark", 1));
		
		// Clicks go through the inherited onItemClick, which indexes this wordLists.
		CopyListAdapter adapter = new CopyListAdapter(wordLists);
        // set the adapter for the ListView
        listView.setAdapter(adapter);
		
		return view;
	}	
	
	
}
