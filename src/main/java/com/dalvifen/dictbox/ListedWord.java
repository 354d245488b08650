package com.dalvifen.dictbox;

/**
 * A word as the lists and result views show it: a saved WordEntry or a looked-up WordItem.
 * A member that only one of them carries answers a neutral value on the other.
 */
public interface ListedWord {
    String getWord();

    int getCount();

    int getPriority();

    int getStatus();

    boolean isHidden();

    default String getMeaning() { return ""; }

    default String getNotes() { return ""; }

    default String getNote() { return getNotes(); }

    default String getNotesOrMeaning() { return getMeaning(); }

    default String getTranslation() { return null; }

    default boolean isTranslationItem() { return false; }

    default String getPronunciation() { return ""; }

    default String getSourceLang() { return ""; }

    default String getDestLang() { return ""; }

    default String getSortableDate() { return ""; }

    default String getCreationDate() { return null; }

    default String getSource() { return null; }

    default String getImageUrl() { return null; }

    default String getDictId() { return null; }

    default String getExtra() { return null; }

    default int getKind() { return 0; }

    default int getLevel() { return 1; }

    default boolean isRemembered() { return false; }

    default boolean isFlagged() { return false; }

    default void setFlagged(boolean flagged) { }

    default boolean isMarked() { return false; }

    default boolean isSelected() { return false; }

    default void setSelected(boolean selected) { }
}
