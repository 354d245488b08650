/*
 * Previews a word list before flash-card review. It hosts WordListFragment in preview mode and
 * offers a button that starts FlashCardActivity for the same list. Intent extras set the list
 * name, header title, list type and the name the list is stored under. The button loads that
 * stored list into DictBoxApp.flashCardList before the flash cards start and passes the other
 * values on as extras.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.dialogs.WordListFragment;
import com.dalvifen.dictboxku.R;

public class FlashCardWordListPreviewActivity extends BannerAdActivity {

	/**
	 * These defaults apply only when the intent has no extras at all. Once extras exist, each
	 * field takes its extra's value, which is null for a missing string, and the type falls back
	 * to 4.
	 */
	String wordListName = "History";
	String headerTitle = "History";
	String fileNameSave = "History";
	int wordListType = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flashcard_wordlist_preview);

		if (getIntent().getExtras() != null) {
			wordListName = getIntent().getExtras().getString("wordlist");
			headerTitle = getIntent().getExtras().getString("HEADER_TITLE");
			wordListType = getIntent().getExtras().getInt("wordlist_type", 4);
			fileNameSave = getIntent().getExtras().getString("word_fileNameSave");
			String titlePage = getIntent().getExtras().getString("HEADER_TITLE");
			// The action bar title changes only when a header title was passed.
			if (titlePage != null) {
				getSupportActionBar().setTitle(titlePage);
			}
			
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		AppCompatButton btnReviewWord = (AppCompatButton) findViewById(R.id.btnReviewWord);
		btnReviewWord.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlashCardWordListPreviewActivity.this, FlashCardActivity.class);
				Bundle b = new Bundle();
				b.putString("wordlist", wordListName);
				b.putString("HEADER_TITLE", headerTitle);
				b.putInt("wordlist_type", wordListType);
				
				// showBookMarkWordList is true only when the stored list name is "Bookmarks".
				if (fileNameSave.equals("Bookmarks")) {
					b.putBoolean("showBookMarkWordList", true);
				} else {
					b.putBoolean("showBookMarkWordList", false);
				}
				
				intent.putExtras(b);
				// The list stored as fileNameSave goes in DictBoxApp.flashCardList before the flash
				// card screen starts.
				DictBoxApp.getInstance().flashCardList  = WordListManager.getInstance().loadList(fileNameSave);
				startActivity(intent);
			}
		});
		
		// The fragment gets the list name, the title and FLASHCARD_PREVIEW_MODE=true; the stored
		// name and the type are not passed to it.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		WordListFragment fragment = new WordListFragment();
		fragment.activity = null;
		Bundle args = new Bundle();
		args.putString("wordlist", wordListName);
		args.putString("HEADER_TITLE", headerTitle);
		
		
		args.putBoolean("FLASHCARD_PREVIEW_MODE", true);
		
        
        // Set the arguments
		fragment.setArguments(args);
		ft.add(R.id.fragment_content, fragment);
		ft.commit();
	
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
