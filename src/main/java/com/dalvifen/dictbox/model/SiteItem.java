/*
 * A saved site (title and URL) mapped to JSON by Gson, whose identity is its URL alone: equals,
 * hashCode and compareTo read only url. The constructor stamps the creation time in two
 * fixed-width formats, and getSortKey prefers the one with milliseconds. Because the fields are
 * zero-padded, comparing the strings in SiteComparator follows time order.
 */
package com.dalvifen.dictbox.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SiteItem implements Comparable<SiteItem>, SiteInfo {

    @Expose
    @SerializedName("name")
    public String title;

    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("creation-date")
    public String creationDate;

    @Expose
    @SerializedName("creation-date-ext")
    public String creationDateExt;


    public SiteItem(String title, String url) {
        this.title = title;
        this.url = url;
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // Both stamps come from the same Date in the default time zone, so they agree down to the
        // second.
        creationDate = dateFormat.format(date);

        SimpleDateFormat dateFormatExt = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        creationDateExt = dateFormatExt.format(date);
    }

    @Override
    public int compareTo(SiteItem s) {
        return this.url.compareTo(s.url);
    }

    @Override
    public String getSortKey() {
        // Falls back to creationDate when the millisecond stamp is null or empty, as for JSON
        // without "creation-date-ext", and returns "" when both are missing.
        String result = "";
        if (creationDateExt != null && !creationDateExt.equals("")) {
            result = creationDateExt;
        } else if (creationDate != null) {
            result = creationDate;
        }

        return result;
    }

    @Override
    public boolean equals(Object another) {
        // Two items with the same url and different titles are equal; SiteList's indexOf and
        // remove rely on this.
        SiteItem other = (SiteItem) another;
        return other.url.equals(url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String name() {
        return title;
    }

    @Override
    public String toString() {
        return "(title: " + title + " | date: " + creationDate + ")";
    }

    @Override
    public String url() {
        return url;
    }


}
