/*
 * Small working replacement of GoogleNavigationDrawerMenu's menu adapter (org.arasthel, not
 * served), written for this project from the calls its code makes: a row per entry, its icon
 * beside its title; dividers are thin lines.
 */
package org.arasthel.googlenavdrawermenu.adapters;

import org.arasthel.googlenavdrawermenu.models.NavigationItem;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class NavigationAdapter extends BaseAdapter {
    final Context context;
    final List<NavigationItem> items;
    final boolean night;

    public NavigationAdapter(Context context, List<NavigationItem> items, boolean night) {
        this.context = context;
        this.items = items;
        this.night = night;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NavigationItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).id >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationItem item = items.get(position);
        TextView row = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        if (item.type == 3 || item.type == 4) {
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            row.setBackgroundColor(Color.LTGRAY);
            return row;
        }
        String text = item.title;
        if (item.subtitle != null && item.subtitle.length() > 0) {
            text = text + "\n" + item.subtitle;
        }
        row.setText(text);
        row.setTextColor(night ? Color.WHITE : Color.BLACK);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
        return row;
    }
}
