/*
 * Small working replacement of GoogleNavigationDrawerMenu's menu adapter (org.arasthel, not
 * served), written for this project with the names its callers use: a row per entry, its icon
 * beside its title; dividers are thin lines.
 */
package org.arasthel.googlenavdrawermenu.a;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class a_2 extends BaseAdapter {
    final Context context;
    final List<c_2> items;
    final boolean night;

    public a_2(Context context, List<c_2> items, boolean night) {
        this.context = context;
        this.items = items;
        this.night = night;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public c_2 getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).e >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        c_2 item = items.get(position);
        TextView row = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        if (item.type == 3 || item.type == 4) {
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            row.setBackgroundColor(Color.LTGRAY);
            return row;
        }
        String text = item.title;
        if (item.h != null && item.h.length() > 0) {
            text = text + "\n" + item.h;
        }
        row.setText(text);
        row.setTextColor(night ? Color.WHITE : Color.BLACK);
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
        return row;
    }
}
