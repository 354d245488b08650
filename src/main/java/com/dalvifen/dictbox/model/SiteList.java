/*
 * A named list of SiteItem, with Gson mapping the exposed fields. addSite and removeSite find
 * entries through SiteItem.equals, so only the URL matters when matching. matchesName lets
 * SiteStore find a list by name regardless of case.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SiteList {

    @Expose
    @SerializedName("file-name")
    public String fileName;

    @Expose
    @SerializedName("list")
    public List<SiteItem> sites = new ArrayList<SiteItem>();

    @Expose
    @SerializedName("name")
    public String name;


    private List<SiteItem> arraylist = new ArrayList<SiteItem>();

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private SimpleDateFormat dateFormatExt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");


    public SiteList() {
        this.name = "";
    }

    public SiteList(String listName) {
        this.name = listName;
    }

    public int getCount() {
        return sites.size();
    }


    public synchronized void addSite(String title, String url) {
        // An empty URL is ignored. Adding a URL that is already present changes nothing, so the
        // first entry keeps its title and date.
        if (url.length() > 0) {
            SiteItem site = new SiteItem(title, url);
            int idx = sites.indexOf(site);
            if (idx < 0) {
                sites.add(site);
            }
        }
    }

    public synchronized void removeSite(String title, String url) {
        SiteItem site = new SiteItem(title, url);
        // The title is irrelevant here, and List.remove drops only the first equal entry.
        sites.remove(site);
    }

    boolean matchesName(String name) {
        if (name == null) {
            return false;
        }

        // Case-insensitive, so "bookmarks" matches a list named "Bookmarks".
        if (this.name.toUpperCase().equals(name.toUpperCase())) {
            return true;
        }

        // fix inconsistent bookmarks list name (STARRED vs Bookmarks)
        if (name.toUpperCase().equals("STARRED") && this.name.equals("Bookmarks")) {
            // This list's name must be exactly "Bookmarks", while the argument may be any case of
            // "starred".
            return true;
        }

        return false;
    }


}
