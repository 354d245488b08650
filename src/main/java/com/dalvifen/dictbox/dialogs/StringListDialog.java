/*
 * Dialog that lists the strings in words, using title as the window title when it is set and
 * showing no title bar otherwise. words, title and the click listener must be set before the view
 * is created, because onCreateView reads them only then. The adapter keeps the same list object
 * rather than a copy.
 */
package com.dalvifen.dictbox.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictboxku.R;

import java.util.List;

public class StringListDialog extends DialogFragment {
    public List<String> words;
    public String title;
    AdapterView.OnItemClickListener itemClickListener;

    /**
     * Passed straight to the ListView, so the listener receives the row position.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (title != null)
            getDialog().getWindow().setTitle(title);
        else {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.popup_item_lists, container, false);
        ListView listWord = (ListView) view.findViewById(R.id.listWords);
        if (itemClickListener != null)
            listWord.setOnItemClickListener(itemClickListener);

        StringAdapter adapter = new StringAdapter(words);
        listWord.setAdapter(adapter);
        return view;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    /**
     * Width is 300 dp when AppUtils.screenType is 0 and 400 dp otherwise, and the height wraps the
     * list. Set before super.onResume.
     */
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        float largeWidth = AppUtils.dpToPx(400.0F);
        int width = (int) (AppUtils.screenType == 0 ? AppUtils.dpToPx(300.0F) : largeWidth);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    public class StringAdapter extends BaseAdapter {
        List<String> items;
        LayoutInflater inflater;

        /**
         * Rows are inflated with the application context, not the dialog's context.
         */
        public StringAdapter(List<String> items) {
            this.items = items;
            Context context = DictBoxApp.getInstance().getApplicationContext();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list shows as empty, so getItem and getView are not reached for it.
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given, so each row only has its text set.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = inflater.inflate(R.layout.listview_item_copy_wordlist, parent, false);
            TextView tv = (TextView) view.findViewById(R.id.tv_word);
            tv.setText(items.get(position));
            return view;
        }
    }


}
