/*
 * Lists the words of one word list and returns the tapped position to the caller. onCreate reads
 * the list name, type, optional shuffled order and start position from the extras, sets up
 * FlashCardWordListAdapter and scrolls to the start position. onItemClick sends the position back
 * as FLASHCARDINDEX with RESULT_OK and closes the screen.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.adapters.FlashCardWordListAdapter;
import com.dalvifen.dictboxku.R;

public class FlashCardWordListActivity extends BannerAdActivity implements AdapterView.OnItemClickListener {

	ListView listView;
	/**
	 * Defaults to 0 when the extra is missing. A negative value skips the first scroll and makes
	 * taps do nothing.
	 */
	int scrollPosition = 0;
	String wordListName;
	/**
	 * Read with a default of 4 when the extra is absent.
	 */
	int wordListType ;
	/**
	 * Optional shuffled order for the adapter; null when the intent has no randomIndex extra.
	 */
	int[] randomIndexes;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_lists);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent().getExtras() != null) {
			scrollPosition = getIntent().getExtras().getInt("SCROLLTOPOSITION");
			wordListName = getIntent().getExtras().getString("wordlist");
			wordListType = getIntent().getExtras().getInt("wordlist_type", 4);
			
			if (getIntent().getExtras().containsKey("randomIndex")) {
				randomIndexes = getIntent().getExtras().getIntArray("randomIndex");
			}
		}
		listView = (ListView) this.findViewById(R.id.listWords);
		listView.setOnItemClickListener(this);
		FlashCardWordListAdapter wordListAdapter = new FlashCardWordListAdapter();
		// The title is read only after both setters have run, so it comes from the configured
		// adapter.
		if (wordListName != null)
			wordListAdapter.setWordList(wordListName, wordListType);
		if (randomIndexes != null) {
			wordListAdapter.setRandomIndexes(randomIndexes);
		}
		this.setTitle(wordListAdapter.getTitle());
		wordListAdapter.selectedPosition = scrollPosition;
		listView.setAdapter(wordListAdapter);
		wordListAdapter.notifyDataSetChanged();
		// The selection is posted so that it runs after the ListView has been laid out with its
		// adapter.
		listView.post(new Runnable() {
			   @Override
			   public void run() {
				   if (scrollPosition >= 0 ) {
					   listView.setSelection(scrollPosition);	
				   }
				   
			   }
			});
		
		
	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// The result carries the tapped row position under FLASHCARDINDEX.
		if (scrollPosition >= 0 ) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("FLASHCARDINDEX", position);
	 		setResult(RESULT_OK, returnIntent);     
	 		finish();
 		}

		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			 onBackPressed();
		    return true;
		default:
		    return super.onOptionsItemSelected(item);
		}
	}
	
}
