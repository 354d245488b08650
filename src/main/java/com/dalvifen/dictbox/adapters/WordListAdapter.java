package com.dalvifen.dictbox.adapters;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.BookmarkGroup;

import java.util.List;

/**
 * Rows of the "Bookmark to..." picker. title is the dialog's title, the word being filed: lists
 * that already hold it are marked with a check mark.
 */
public class WordListAdapter extends CopyListAdapter {
    public String title;

    public WordListAdapter(List<BookmarkGroup> lists) {
        super(lists);
    }

    @Override
    String getRowText(int position) {
        BookmarkGroup group = getItem(position);
        WordList list = WordListManager.getInstance().findList(group.name);
        if (title != null && list != null && list.containsWord(title)) {
            return group.title + " " + AppConstants.CHECK_MARK_LABEL;
        }
        return group.title;
    }
}
