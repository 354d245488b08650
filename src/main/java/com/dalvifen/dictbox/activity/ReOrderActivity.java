/*
 * Lists the stored online dictionaries by title in a drag-and-drop list and saves the new order
 * after each drop. onlineDicts holds the JSON entries and the adapter holds their titles at the
 * same positions; drop moves both and writes the whole array back.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxku.R;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the online dictionaries: a long press drags one to another place. The new order of
 * "online-dict-data" is saved at once; the online dictionaries screen shows its tabs in it.
 */
public class ReOrderActivity extends BannerAdActivity implements DragSortListView.DropListener {
    List<JSONObject> onlineDicts = new ArrayList<JSONObject>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_list_order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        JSONArray stored = DictBoxApp.getRootJson().optJSONArray(AppConstants.ONLINE_DICT_DATA_KEY);
        adapter = new ArrayAdapter<String>(this, R.layout.listview_item_copy_wordlist, R.id.tv_word);
        // A missing key leaves both lists empty.
        for (int i = 0; stored != null && i < stored.length(); i++) {
            onlineDicts.add(stored.optJSONObject(i));
            adapter.add(stored.optJSONObject(i).optString("title"));
        }
        DragSortListView listView = (DragSortListView) findViewById(R.id.dragSortListView);
        listView.setAdapter(adapter);
        listView.setDropListener(this);
    }

    @Override
    public void drop(int from, int to) {
        // Removing and then inserting at to moves the entry: from 0 to 2 in [A, B, C] gives [B, C,
        // A].
        onlineDicts.add(to, onlineDicts.remove(from));
        // The title is read at its old position, before it moves.
        String title = adapter.getItem(from);
        adapter.remove(title);
        adapter.insert(title, to);
        DictBoxApp.setPref(AppConstants.ONLINE_DICT_DATA_KEY, new JSONArray(onlineDicts));
        DictBoxApp.savePreferences();
    }
}
