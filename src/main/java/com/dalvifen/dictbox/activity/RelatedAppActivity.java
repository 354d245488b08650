/*
 * Builds a list of other apps from the "db-more-apps" array of the preferences JSON, skipping any
 * whose bundle id is installed, and shows each with its icon, title and description. A tap logs an
 * event and opens the entry's target URL, or a market link built from its bundle id when that URL
 * is empty.
 */
package com.dalvifen.dictbox.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.MoreApp;
import com.dalvifen.dictboxku.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * "More apps": the other apps of app-config's "db-more-apps" that are not installed, as the main
 * screen's drawer lists them (icon, title, description). A tap opens the entry's link, or its
 * store page when it has none. The drawer passes an empty "MOREAPP" extra.
 */
public class RelatedAppActivity extends BannerAdActivity implements AdapterView.OnItemClickListener {
    /**
     * The adapter's backing list, so in onItemClick a row's position indexes it directly.
     */
    List<MoreApp> apps = new ArrayList<MoreApp>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_app);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.more_app);
        JSONArray entries = DictBoxApp.getPreferencesJson().optJSONArray("db-more-apps");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            MoreApp app = new MoreApp();
            // Each field defaults to "" when the entry lacks it, so the later length check and
            // link building never see null.
            app.title = entry.optString("title", "");
            app.bundleId = entry.optString("bundleid", "");
            app.iconUrl = entry.optString("icon-url", "");
            app.description = entry.optString("description", "");
            app.targetUrl = entry.optString("targeturl", "");
            // Installed apps are left out, so the list can be shorter than the stored array.
            if (!DictBoxApp.isPackageInstalled(app.bundleId, this)) {
                apps.add(app);
            }
        }
        ListView listView = (ListView) findViewById(R.id.listApps);
        listView.setAdapter(new ArrayAdapter<MoreApp>(this, R.layout.listview_item_related_app, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one; all three views are set again
                // each time, so no old content stays.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.listview_item_related_app, parent, false);
                MoreApp app = getItem(position);
                ((TextView) view.findViewById(R.id.tvTitle)).setText(app.title);
                ((TextView) view.findViewById(R.id.tvDescription)).setText(app.description);
                // The image loader fetches the icon and sets it asynchronously.
                ImageLoader.getInstance().displayImage(app.iconUrl, (ImageView) view.findViewById(R.id.imgIcon));
                return view;
            }
        });
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MoreApp app = apps.get(position);
        DictBoxApp.logEvent("id_menu_apprelated", 1.0);
        try {
            String url = app.targetUrl.length() > 0 ? app.targetUrl : "market://details?id=" + app.bundleId;
            // If no app can open the URL, the exception is caught and the tap does nothing
            // visible.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
    }
}
