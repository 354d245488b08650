/*
 * Shows a list of BookmarkGroup as rows from listview_item_copy_wordlist, setting each row's
 * tv_word text from getRowText. Subclasses change what a row says by overriding getRowText, as
 * WordListAdapter does to add a check mark, while row reuse and inflation stay here.
 */
package com.dalvifen.dictbox.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.model.BookmarkGroup;
import com.dalvifen.dictboxku.R;

import java.util.List;

/**
 * Rows of word lists by title, for the pickers (copy to, sort, notification list) and the list
 * manager.
 */
public class CopyListAdapter extends BaseAdapter {
    /**
     * The caller's list, read live for the count and for each item.
     */
    List<BookmarkGroup> lists;

    public CopyListAdapter(List<BookmarkGroup> lists) {
        this.lists = lists;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public BookmarkGroup getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_copy_wordlist, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_word)).setText(getRowText(position));
        return view;
    }

    /**
     * Hook for subclasses, defaulting to the group's title; it is package-private, so overrides
     * must live in this package.
     */
    String getRowText(int position) {
        return getItem(position).title;
    }
}
