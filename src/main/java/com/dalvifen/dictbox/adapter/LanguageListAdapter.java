package com.dalvifen.dictbox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.LanguageItem;

/**
 * Rows of the offline language list: one text row per language, showing its English name.
 */
public class LanguageListAdapter extends ArrayAdapter<LanguageItem> {

    public LanguageListAdapter(Context context, int resource, LanguageItem[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).englishName);
        return view;
    }
}
