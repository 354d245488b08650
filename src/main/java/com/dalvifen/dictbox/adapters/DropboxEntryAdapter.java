package com.dalvifen.dictbox.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dropbox.core.v2.files.Metadata;

import java.util.List;

/**
 * The entries of one Dropbox folder, one row each showing its name; getItem gives its Metadata.
 */
public class DropboxEntryAdapter extends ArrayAdapter<Metadata> {

    public DropboxEntryAdapter(Context context, List<Metadata> entries) {
        super(context, android.R.layout.simple_list_item_1, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getName());
        return row;
    }
}
