package com.dalvifen.dictbox.model;

import com.dalvifen.dictbox.WordList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A Dropbox backup file: every word list, each in the form its own list file has ("name",
 * "file-name", "list" of words).
 */
public class BackupData {
    @Expose
    @SerializedName("word-lists")
    public List<WordList> wordLists;
}
