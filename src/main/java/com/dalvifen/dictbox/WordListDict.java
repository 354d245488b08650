package com.dalvifen.dictbox;

/**
 * The Urban Dictionary source ("urbandict") of the meaning page.
 */
public class WordListDict extends NullSource {
    public WordListDict() {
        super("urbandict");
    }

    @Override
    public String getDisplayName() {
        return "Urban Dictionary";
    }

    @Override
    public void search(String word, ResultListener listener) {
        OnlineDictFetcher.getInstance().fetchUrbanDefinition(listener, this, word);
    }
}
