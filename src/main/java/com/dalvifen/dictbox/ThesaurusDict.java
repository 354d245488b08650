package com.dalvifen.dictbox;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * A thesaurus or related-words dictionary (file ids with "thesaurus" or "related_"), loaded but
 * kept out of the dictionary list. An entry holds its definitions in div.def and its synonyms in
 * div.syn: the meaning page's Definition, Synonyms and Related tabs show them.
 */
public class ThesaurusDict extends BaseDict {
    public ThesaurusDict(String ifoBasePath, boolean system) {
        super(ifoBasePath, system);
    }

    public String getDefinitions(String word) {
        return part(word, "div.def");
    }

    public String getSynonyms(String word) {
        return part(word, "div.syn");
    }

    String part(String word, String selector) {
        String entry = isLoaded() ? getEntry(word) : null;
        if (entry == null) {
            return null;
        }
        Element element = Jsoup.parse(entry).selectFirst(selector);
        return element != null ? element.html() : null;
    }
}
