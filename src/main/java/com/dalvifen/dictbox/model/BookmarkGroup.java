package com.dalvifen.dictbox.model;

import org.json.JSONObject;

/**
 * The record of one word list as "wordlist-info" stores it: its title, its list name (the id of
 * its file) and its type (2 for a user's own list). json is the record's JSON form.
 */
public class BookmarkGroup {
    public String title;
    public String name;
    public int type;
    public JSONObject json;

    public BookmarkGroup(String title, String name, int type) {
        this.title = title;
        this.name = name;
        this.type = type;
        json = new JSONObject();
        try {
            json.put("title", title);
            json.put("name", name);
            json.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BookmarkGroup(JSONObject json) {
        this(json.optString("title"), json.optString("name"), json.optInt("type", 2));
    }
}
