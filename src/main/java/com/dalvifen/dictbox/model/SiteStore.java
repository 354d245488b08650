/*
 * Process-wide holder of site lists, created lazily by getInstance. The constructor reads
 * History.json and Bookmarks.json with Gson limited to @Expose fields and replaces a missing or
 * unreadable file with an empty list. It then fixes both names and puts the two lists first in
 * sites. findOrCreateSite returns a preset list from assets, a matching list from sites, or a new
 * list appended to sites. saveSites writes back only history and bookmarks.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.DictBoxApp;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public class SiteStore {

    public SiteList history;
    public SiteList bookmarks;
    public ArrayList<SiteList> sites;
    static private SiteStore instance;


    private SiteStore() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();

        try {
            // A missing file throws here; the exception is caught and history stays null until it
            // is replaced below. An empty file also makes Gson return null.
            BufferedReader reader = new BufferedReader(new FileReader(getSiteFilePath("History.json")));
            history = gson.fromJson(reader, SiteList.class);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(getSiteFilePath("Bookmarks.json")));
            bookmarks = gson.fromJson(reader, SiteList.class);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (history == null) {
            history = new SiteList();
        }

        if (bookmarks == null) {
            bookmarks = new SiteList();
        }

        // Must run after the null checks above, or it would dereference null. It overwrites
        // whatever names the files held.
        setDefaultNames();

        sites = new ArrayList<SiteList>();

        // History is searched first and bookmarks second by findOrCreateSite.
        sites.add(history);
        sites.add(bookmarks);

    }

    /**
     * Being synchronized ensures concurrent first calls create only one instance. The
     * constructor's file reads run on whichever thread calls first.
     */
    public synchronized static SiteStore getInstance() {
        if (instance == null) {
            instance = new SiteStore();
        }
        return instance;
    }

    private SiteList loadPresetSites(String presetListFile) {
        SiteList siteList = null;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        final InputStream nameStream;
        try {

            // ".json" is appended to the name, so "pre_sites/news" opens the asset
            // "pre_sites/news.json".
            nameStream = DictBoxApp.getInstance().getAssets().open(presetListFile + ".json");
            Reader reader = new BufferedReader(new InputStreamReader(nameStream, "UTF-8"));
            siteList = gson.fromJson(reader, SiteList.class);
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // An unreadable preset gives an empty list named "".
        if (siteList == null) {
            siteList = new SiteList();
        }
        return siteList;
    }

    void setDefaultNames() {
        history.fileName = "History";
        history.name = "History";

        bookmarks.name = "Bookmarks";
        bookmarks.fileName = "Bookmarks";
    }

    public SiteList findOrCreateSite(String listName) {
        SiteList site = null;
        // Presets are reread on each call and never added to sites, so changes to them are not
        // kept between calls.
        if (listName.startsWith("pre_sites/")) {
            site = loadPresetSites(listName);
        } else {
            for (SiteList s : sites) {
                // The first match wins, so "starred" returns the bookmarks list.
                if (s.matchesName(listName)) {
                    site = s;
                    break;
                }
            }

            if (site == null) {
                site = new SiteList(listName);
                // New lists join sites, but saveSites writes only history and bookmarks, so their
                // contents are not saved by it.
                sites.add(site);
            }
        }

        return site;
    }

    static public String getSiteFilePath(String filename) {
        String path;
        // "History.json" gives "<files>/sites/History.json", while "" gives the folder path
        // itself.
        if (filename.length() > 0) {
            path = DictBoxApp.getInternalFilesPath() + "/sites/" + filename;
        } else {
            path = DictBoxApp.getInternalFilesPath() + "/sites";
        }

        return path;
    }

    public String stripJsonExtension(String filename) {
        // Every occurrence is removed, not just a suffix, so "a.json.bak" becomes "a.bak".
        return filename.replace(".json", "");
    }

    public void saveSites() {

        try {

            String path = getSiteFilePath("");
            File folder = new File(path);
            // Creates the folder before the first save; when it already exists this does nothing.
            folder.mkdirs();

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();
            String historyPath = path + "/";
            historyPath += "History.json";
            // Only @Expose fields are written, so SiteList's private list and date formats stay
            // out of the file.
            String historyString = gson.toJson(history);
            // One try covers both writes, so if this one throws, the bookmarks file is not written
            // either.
            FileUtils.writeStringToFile(new File(historyPath), historyString);

            String bookmarksPath = path + "/";
            bookmarksPath += "Bookmarks.json";
            String bookmarksString = gson.toJson(bookmarks);
            FileUtils.writeStringToFile(new File(bookmarksPath), bookmarksString);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


}
