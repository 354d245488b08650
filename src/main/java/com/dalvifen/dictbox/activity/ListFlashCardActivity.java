package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.adapters.CopyListAdapter;
import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictboxku.R;

import java.util.ArrayList;
import java.util.List;

/**
 * "Review words with pictures": the word lists as the word lists screen has them (History,
 * Bookmarks, Notes, Remembered, then the user's own); a tap reviews that list in flash cards the
 * way the word lists screen starts them, and an empty list says so.
 */
public class ListFlashCardActivity extends BannerAdActivity implements AdapterView.OnItemClickListener {
    List<BookmarkGroup> wordLists = new ArrayList<BookmarkGroup>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_flash_card);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.review_words_pics);
        wordLists.add(new BookmarkGroup(getString(R.string.wordlist_history), "History", 4));
        wordLists.add(new BookmarkGroup(getString(R.string.wordlist_bookmark), "Bookmarks", 1));
        wordLists.add(new BookmarkGroup(getString(R.string.wordlist_notes), "Notes", 6));
        wordLists.add(new BookmarkGroup(getString(R.string.wordlist_remember), "Remembered", 8));
        wordLists.addAll(WordListManager.getInstance().getWordListInfo());
        ListView listView = (ListView) findViewById(R.id.listWords);
        listView.setAdapter(new CopyListAdapter(wordLists));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookmarkGroup listInfo = wordLists.get(position);
        WordList wordList = WordListManager.getInstance().getOrCreateList(listInfo.name);
        if (wordList.getWordCount() == 0) {
            new AlertDialog.Builder(this).setMessage(R.string.text_list_empty)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        Intent intent = new Intent(this, FlashCardActivity.class);
        intent.putExtra("wordlist", listInfo.name);
        intent.putExtra("wordlist_type", listInfo.type);
        intent.putExtra("HEADER_TITLE", listInfo.title);
        intent.putExtra("showBookMarkWordList", listInfo.name.equals("Bookmarks"));
        DictBoxApp.getInstance().flashCardList = WordListManager.getInstance().loadList(listInfo.name);
        startActivity(intent);
    }
}
