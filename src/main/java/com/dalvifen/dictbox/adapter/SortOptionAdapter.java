/*
 * Holds an ordered list of TextPair options filled through clear and add, and shows each option's
 * key in a platform spinner text row. getItem returns the whole pair, so the caller reads the
 * stored value from the selected position. The closed spinner and its drop-down use different
 * platform layouts but share bindView.
 */
package com.dalvifen.dictbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.model.TextPair;

import java.util.ArrayList;
import java.util.List;

/**
 * The sort choices of the word lists screen's spinner: each TextPair shows its key (the label) and
 * carries its value (the stored sort order).
 */
public class SortOptionAdapter extends BaseAdapter {
    /**
     * Insertion order is display order; a position indexes this list directly.
     */
    List<TextPair> options = new ArrayList<TextPair>();

    public void clear() {
        options.clear();
    }

    public void add(TextPair option) {
        options.add(option);
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public TextPair getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    /**
     * Reuses convertView when given, otherwise inflates the layout from the parent's context; only
     * the text is reset, to the key of the option at position.
     */
    View bindView(int layout, int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        view.setText(getItem(position).key);
        return view;
    }
}
