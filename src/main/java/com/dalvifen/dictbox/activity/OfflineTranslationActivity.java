/*
 * Lists the offline translation languages as a multiple-choice list and keeps the ticked set in
 * the preferences under LocalTranslator's INSTALLED_LANGUAGES_KEY. onCreate merges "en",
 * DictManager's two language lists and the stored codes, drops repeats, and ticks each row whose
 * code is stored. onItemClick reads the stored array again on each tap, adds or removes that one
 * code, and saves at once.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictManager;
import com.dalvifen.dictbox.model.LanguageInfo;
import com.dalvifen.dictbox.model.LocalTranslator;
import com.dalvifen.dictboxku.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The offline translation data: English, the languages of the installed dictionaries (the pairs
 * the main screen translates) and any language already kept, each ticked when its data is on the
 * device (LocalTranslator's INSTALLED_LANGUAGES_KEY). Ticking keeps a language, unticking drops it.
 */
public class OfflineTranslationActivity extends BannerAdActivity implements AdapterView.OnItemClickListener {
    /**
     * Language codes in row order, without repeats; row i shows the name of codes.get(i), so a
     * row's position indexes this list.
     */
    List<String> codes = new ArrayList<String>();
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_translation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        JSONArray installed = installedLanguages();
        List<String> all = new ArrayList<String>();
        all.add("en");
        all.addAll(DictManager.getInstance().getLanguagesList(true));
        all.addAll(DictManager.getInstance().getLanguages(true));
        for (int i = 0; i < installed.length(); i++) {
            all.add(installed.optString(i));
        }
        List<String> names = new ArrayList<String>();
        for (String code : all) {
            // Only the first appearance of a code makes a row, which keeps names parallel to
            // codes; for example, an "en" that DictManager also gives shows once, at the top.
            if (!codes.contains(code)) {
                codes.add(code);
                names.add(new LanguageInfo(code).name);
            }
        }
        listView = (ListView) findViewById(R.id.listLanguages);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < codes.size(); i++) {
            // Rows are ticked from the stored array alone, so a code merged in from DictManager
            // but not stored starts unticked.
            listView.setItemChecked(i, indexOf(installed, codes.get(i)) >= 0);
        }
        listView.setOnItemClickListener(this);
    }

    /**
     * A missing or non-array value gives a new empty array, so callers can loop over it and put
     * into it without a null check.
     */
    static JSONArray installedLanguages() {
        JSONArray installed = DictBoxApp.getRootJson().optJSONArray(LocalTranslator.INSTALLED_LANGUAGES_KEY);
        return installed != null ? installed : new JSONArray();
    }

    /**
     * Linear search by string equality; returns -1 when the code is absent, which is every case
     * for an empty array.
     */
    static int indexOf(JSONArray array, String code) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(code)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONArray installed = installedLanguages();
        int index = indexOf(installed, codes.get(position));
        // In multiple-choice mode the list flips the row's tick before this listener runs, so
        // isItemChecked gives the new state. The index checks keep repeats out of the array:
        // ticking a code that is already stored, or unticking one that is absent, changes nothing.
        // For example, with ["fr","de"] stored, unticking "fr" finds index 0 and leaves ["de"].
        if (listView.isItemChecked(position) && index < 0) {
            installed.put(codes.get(position));
        } else if (!listView.isItemChecked(position) && index >= 0) {
            installed.remove(index);
        }
        DictBoxApp.setPref(LocalTranslator.INSTALLED_LANGUAGES_KEY, installed);
        DictBoxApp.savePreferences();
    }
}
