package com.dalvifen.dictbox.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.adapters.WordListAdapter;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictboxku.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordListDialog extends androidx.fragment.app.DialogFragment implements AdapterView.OnItemClickListener {
	/**
	 * Passed back through onDismissed so the listener can tell which dialog closed.
	 */
	String dialogTag = "BookmarkDialog";
	public interface WordListListener {
		void onListSelected(BookmarkGroup list);
		void onListCopied(BookmarkGroup list, String copiedText);
		void onListOpened(BookmarkGroup list);
		void onDismissed(String dialogTag);
	}
	protected List<BookmarkGroup> wordLists;
	protected WordListListener listener;
	protected String title = "";
	protected boolean remembered = false;
	public boolean copyMode = false;
	public void setListener(WordListListener listener) {
		this.listener = listener;
	}
	
	
	public void setTitle(String title)
	{
		this.title = title;
	}


	/**
	 * Only sets remembered to true, the same as setRemembered(true).
	 */
	public void enableRemembered(String currentList) {
		remembered = true;
	}
	


	/**
	 * Every stored list gets type 2; each array entry must be a JSON object, or the cast fails.
	 */
	public List<BookmarkGroup> loadWordLists() {
		List<BookmarkGroup> retLists = new ArrayList<BookmarkGroup>();
		JSONArray itemsArr = getWordListInfo();
		for (int i = 0;i < itemsArr.length();i ++)
		{
			JSONObject itemObj = (JSONObject)itemsArr.opt(i);
			BookmarkGroup group = new BookmarkGroup(itemObj);
			group.type = 2;
			retLists.add(group);
		}
		return retLists;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setTitle(title);		
		TextView titleView = (TextView) getDialog().findViewById(
	            android.R.id.title);

		// 16 dp padding, converted to pixels.
		int p = (int) AppUtils.dpToPx(16);
		if (titleView != null)
		{				
			titleView.setPadding(p,p,p,p);
			titleView.setGravity(Gravity.CENTER_VERTICAL
	                | Gravity.LEFT);
		}

		
		View view = inflater.inflate(R.layout.popup_item_lists, container,
				false);
		// get reference to the ListView defined in the layout
		final ListView listView = (ListView) view.findViewById(R.id.listWords);
		// set a click listener on the ListView and handle the click event
		listView.setOnItemClickListener(this);

		// Row order must match wordLists, since onItemClick indexes it by position. Remembered
		// mode puts Remembered first and drops Notes and Manage list.
		wordLists = new ArrayList<>();
		if (remembered) {
			wordLists.add(new BookmarkGroup(getString(R.string.wordlist_remember), "Remembered", 8));
			wordLists.add(new BookmarkGroup(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
			wordLists.addAll(loadWordLists());
		}
		else {
			wordLists.add(new BookmarkGroup(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
			wordLists.add(new BookmarkGroup(getString(R.string.wordlist_remember), "Remembered", 8));
			wordLists.addAll(loadWordLists());
			wordLists.add(new BookmarkGroup(getString(R.string.wordlist_notes), "", 6));
			wordLists.add(new BookmarkGroup(getString(R.string.action_manage_list), "", 3));
		}

		WordListAdapter adapter = new WordListAdapter(wordLists);

		adapter.title = title;

		// set the adapter for the ListView
		listView.setAdapter(adapter);

		return view;
	}




	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if (listener != null)
		{
			listener.onDismissed(dialogTag);
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		// Assumes wordLists is the same list the adapter shows; position indexes it directly.
		DictBoxApp.logSelectContent("bookmarklist", wordLists.get(position).title, "");

		if (listener != null)
		{
			// In copy mode, an empty or null title sends no callback, but the dialog is still
			// dismissed below.
			if (copyMode) {
				if (title!=null && title.length() > 0) {
					listener.onListCopied(wordLists.get(position), title);
				}
			}
			else {
				listener.onListOpened(wordLists.get(position));
			}
		}

		// Always dismisses, which also fires onDismissed through onDismiss.
		dismiss();
	}	
	
	
	@Override 
	public void onResume() { 
	   // Store access variable for window
	   Window window = getDialog().getWindow();
	   // Set the width of the dialog depending on the device type
	   float dpWidth = AppUtils.dpToPx(AppUtils.screenType != 0 ? 400 : 300);
	   window.setLayout((int) dpWidth, WindowManager.LayoutParams.WRAP_CONTENT);     
	   window.setGravity(Gravity.CENTER);
	   // Call super onResume after sizing 
	   super.onResume();
	}

	public void setRemembered(boolean _remembered) {
		remembered = _remembered;
	}

	/**
	 * Any failure, such as a missing key or a non-array value, yields an empty array, so no custom
	 * lists appear.
	 */
	public JSONArray getWordListInfo() {
		try {
			return DictBoxApp.getRootJson().getJSONArray("wordlist-info");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}
}
