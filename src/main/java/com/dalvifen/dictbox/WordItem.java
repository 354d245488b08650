/*
 * Represents one row of a word list through the ListedWord interface. Equality and hashing use the
 * exact word text, while sorting uses the word with case ignored. Word, pronunciation,
 * translation, flags, count, priority, level and kind come from fields. The remaining accessors
 * return fixed values such as null, "", false or 0.
 */
package com.dalvifen.dictbox;

public class WordItem implements Comparable<WordItem> , ListedWord{
    public boolean flagged = false;
    public String word;
    public String translation;
    public boolean translationItem;
    public String pronunciation = "";
    public boolean hidden = false;
    public int level = 1;
    public int count;
    public int priority;
    /** The row kind in word lists: 1 a word, 2 the native ad row. */
    public int kind;

    public WordItem(String mword, BaseDict dict)
    {
        this.word = mword;
        level = 1;
    }

    @Override
    public int hashCode() {
        // Hashes only the word, matching equals; word must not be null.
        return word.hashCode();
    }

    @Override
    public int compareTo(WordItem another) {  //ascending
        // Case is ignored here but not in equals. So "Apple" and "apple" compare as 0 when
        // sorting, yet equals treats them as different words.
        return word.compareToIgnoreCase(another.word);
    }

    @Override
    public boolean equals(Object obj) {
        // The argument is cast without a type check, so it must be a WordItem.
        WordItem item = (WordItem) obj;
        return word.equals(item.word);
    }


    @Override
    public String getWord() {
        return word;
    }

    @Override
    public String getPronunciation() {
        return this.pronunciation;
    }

    @Override
    public String getTranslation() {
        return translation;
    }

    @Override
    public boolean isTranslationItem() {
        return translationItem;
    }

    @Override
    public String getCreationDate() {
        return null;
    }

    @Override
    public String getNote() {
        return "";
    }

    @Override
    public boolean isRemembered() {
        return false;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getPriority() {
        return this.priority;
    }

    @Override
    public boolean isFlagged() {
        return this.flagged;
    }

    @Override
    public void setFlagged(boolean flagged) {
    }

    @Override
    public String getSource() {
        return null;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public boolean isHidden() {
        return this.hidden;
    }

    @Override
    public String getDictId() {
        return null;
    }

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public int getLevel() {
        return this.level;
    }

}
