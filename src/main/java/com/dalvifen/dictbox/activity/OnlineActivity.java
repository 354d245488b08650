package com.dalvifen.dictbox.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictboxku.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The online dictionaries: one tab per entry of "online-dict-data" (app-config's "online-dicts",
 * in the order the user gave them), each a page whose url has __WORD__ for the word. The caller
 * passes the word and the index of the dictionary last used; the chosen one is kept for next time.
 */
public class OnlineActivity extends BannerAdActivity implements TabLayout.OnTabSelectedListener {
    JSONArray onlineDicts;
    String word = "";
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        int index = 0;
        if (extras != null) {
            index = extras.getInt("index", 0);
            word = extras.getString("word", "");
        }
        setTitle(word);
        webView = (WebView) findViewById(R.id.webViewOnline);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        onlineDicts = DictBoxApp.getRootJson().optJSONArray(AppConstants.ONLINE_DICT_DATA_KEY);
        if (onlineDicts == null) {
            onlineDicts = new JSONArray();
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.tabsOnlineDicts);
        for (int i = 0; i < onlineDicts.length(); i++) {
            tabs.addTab(tabs.newTab().setText(onlineDicts.optJSONObject(i).optString("title")), false);
        }
        tabs.addOnTabSelectedListener(this);
        if (index >= onlineDicts.length()) {
            index = 0;
        }
        if (tabs.getTabCount() > 0) {
            tabs.getTabAt(index).select();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        JSONObject dict = onlineDicts.optJSONObject(tab.getPosition());
        DictBoxApp.setPref(AppConstants.ONLINE_DICT_INDEX_KEY, tab.getPosition());
        DictBoxApp.savePreferences();
        webView.loadUrl(dict.optString("url").replace("__WORD__", Uri.encode(word)));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
