package com.dalvifen.dictbox;

import com.googlecode.toolkits.stardict.StarDict;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A dictionary of the app. File dictionaries read a StarDict set (.ifo/.idx/.dict) at ifoBasePath;
 * online and built-in ones (NullSource and others) have no files. Priority and the enabled state
 * are kept in the preferences under keys of DictManager.
 */
public class BaseDict extends StarDict {
    static final int MAX_SUGGESTIONS = 30;

    /** Path of the dictionary files without extension; null for dictionaries without files. */
    public String ifoBasePath;
    /** Non-null marks an auxiliary dictionary. */
    public Object auxMarker;
    /** Id of this dictionary's auxiliary dictionary, if any. */
    public String auxDictId;
    /** The auxiliary dictionary linked by DictManager. */
    public BaseDict auxDict;
    /** True when a "res" folder of pictures lies beside the dictionary files. */
    public boolean hasResFolder;
    boolean system;

    public BaseDict(String ifoBasePath, boolean system) {
        super(ifoBasePath);
        this.ifoBasePath = ifoBasePath;
        this.system = system;
        File parent = new File(ifoBasePath).getParentFile();
        this.hasResFolder = parent != null && new File(parent, "res").isDirectory();
    }

    protected BaseDict(String id) {
        super();
        this.id = id;
        this.system = true;
    }

    public String getDictId() {
        return id;
    }

    public String getDisplayName() {
        return bookName != null ? bookName : getId();
    }

    public String getTitle() {
        return getDisplayName();
    }

    public boolean isBuiltIn() {
        return system;
    }

    public boolean isDisabled() {
        return DictManager.getInstance().isDictDisabled(getId());
    }

    public void setDisabled(boolean disabled) {
        DictManager.getInstance().setDictEnabled(this, !disabled);
    }

    /** Online dictionaries answer later through NullSource.search. */
    public boolean isOnline() {
        return false;
    }

    /** True when searches skip this dictionary: it is not loaded (disabled). */
    public boolean isInactive() {
        return !isLoaded();
    }

    /** Suggestions for a prefix. */
    public List<String> getSuggestions(String prefix) {
        return getWords(prefix, MAX_SUGGESTIONS);
    }

    /** The entry's text, or null when the word is not in this dictionary. */
    public String getEntry(String term) {
        return getExplanation(term);
    }

    /** Headwords related to the term (the term is a form or synonym of them). */
    public List<String> getRelatedWords(String term) {
        List<String> related = new ArrayList<String>();
        for (String word : getSynonymTargets(term)) {
            if (!word.equals(term)) {
                related.add(word);
            }
        }
        return related;
    }

    /** The text used for a short meaning, or null. */
    public String getShortMeaning(String term) {
        return getExplanation(term);
    }

    public int getWordIndex(String word) {
        return indexOf(word);
    }

    public boolean hasWord(String word) {
        return indexOf(word) >= 0;
    }

    /** Weight when guessing a text's language; the bigger dictionary wins. */
    public int getWeight() {
        return wordCount;
    }

    /** The priority the dictionary sorts by; lower comes first. */
    public int getPriority() {
        return DictManager.getInstance().getDictPriority(this);
    }

    /** Sets the saved priority; null removes it so the default applies again. */
    public void setPriority(Integer priority) {
        String key = DictManager.getInstance().orderKey(getId());
        if (priority == null) {
            DictBoxApp.removePref(key);
        } else {
            DictBoxApp.setPref(key, priority);
        }
    }

    public void setPriority(int priority) {
        setPriority(Integer.valueOf(priority));
    }
}
