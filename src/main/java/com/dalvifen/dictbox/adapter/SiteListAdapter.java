/*
 * Adapts a fixed array of SiteInfo to list rows inflated from listview_item_site, each showing the
 * site's name and url. The public editMode flag decides whether each row's delete button shows,
 * and a tap on that button passes the row's name and url to the listener set through
 * setOnSiteClickListener. Rows are recycled, so getView resets the button's visibility and click
 * handler on every bind.
 */
package com.dalvifen.dictbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvifen.dictbox.model.SiteInfo;
import com.dalvifen.dictboxku.R;

/**
 * The web browser's list of sites, a row each with the site's name and url. In edit mode every
 * row shows a delete button that hands its site to the OnSiteClickListener.
 */
public class SiteListAdapter extends BaseAdapter {

    public interface OnSiteClickListener {
        void onDeleteSiteClicked(String title, String url);
    }

    Context context;
    SiteInfo[] sites;
    /**
     * Read only when a row is bound, so a change shows on rows as the list redraws them.
     */
    public boolean editMode;
    OnSiteClickListener listener;

    public SiteListAdapter(Context context, SiteInfo[] sites) {
        this.context = context;
        this.sites = sites;
    }

    public void setOnSiteClickListener(OnSiteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // The array's length is the row count, so sites must be set before the list asks for it.
        return sites.length;
    }

    @Override
    public Object getItem(int position) {
        return sites[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_site, parent, false);
        }
        // Final so the click handler captures the site of this binding; a recycled row gets a new
        // handler on rebind and never reports a site it no longer shows.
        final SiteInfo site = sites[position];
        ((TextView) convertView.findViewById(R.id.textSiteName)).setText(site.name());
        ((TextView) convertView.findViewById(R.id.textSiteUrl)).setText(site.url());
        View deleteButton = convertView.findViewById(R.id.buttonDeleteSite);
        // Set both ways on every bind, since a recycled row may carry the other state.
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on delete do nothing.
                if (listener != null) {
                    listener.onDeleteSiteClicked(site.name(), site.url());
                }
            }
        });
        return convertView;
    }
}
