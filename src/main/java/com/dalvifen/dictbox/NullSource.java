/*
 * Subclasses override search to deliver their result; this base answers at once, on the caller's
 * thread, with no result and found false. The lookup members are overridden to return empty or
 * absent values, so code that treats every BaseDict alike gets no entry, suggestion or index from
 * it. It counts as online, and searches skip it only when it is disabled.
 */
package com.dalvifen.dictbox;

import java.util.ArrayList;
import java.util.List;

/**
 * A dictionary without local files whose meaning comes later, usually from the network. Lookups
 * list it with an empty text; search() then reports the real result to a ResultListener.
 */
public class NullSource extends BaseDict {

    public interface ResultListener {
        void onResult(NullSource source, String word, Object result, boolean found);

        void onLoading(NullSource source, String word);
    }

    public NullSource() {
        super((String) null);
    }

    public NullSource(String id) {
        super(id);
    }

    @Override
    public String getId() {
        // Uses the id field when set and falls back to StarDict's getId when it is null.
        String dictId = getDictId();
        return dictId != null ? dictId : super.getId();
    }

    public void search(String word, ResultListener listener) {
        if (listener != null) {
            listener.onResult(this, word, null, false);
        }
    }

    public String getHtmlTemplate(String type) {
        return "";
    }

    public String getDefinitionHtml(String word) {
        return "";
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean isInactive() {
        // Uses the saved disabled flag instead of BaseDict's load check, since there are no files
        // to load.
        return isDisabled();
    }

    @Override
    public List<String> getSuggestions(String prefix) {
        return new ArrayList<String>();
    }

    @Override
    public String getEntry(String term) {
        return "";
    }

    @Override
    public List<String> getRelatedWords(String term) {
        return new ArrayList<String>();
    }

    @Override
    public String getShortMeaning(String term) {
        return null;
    }

    @Override
    public int getWordIndex(String word) {
        // -1 tells getWordIndex callers the word is absent.
        return -1;
    }

    @Override
    public int getWeight() {
        // A weight of 0 adds nothing when a text's language is guessed.
        return 0;
    }
}
