package com.dalvifen.dictbox;

/**
 * The built-in pictures source ("wikipic") of the meaning page.
 */
public class ImageSearchSource extends NullSource {

    public ImageSearchSource(boolean builtin) {
        super("wikipic");
        this.system = builtin;
    }

    /** The cached thumbnail of a word's picture (the word lists show it when it is there). */
    public static String getThumbPath(String word) {
        return DictBoxApp.getInternalFilesPath() + "/images/thumbs/" + word;
    }

    @Override
    public String getDisplayName() {
        return "Pictures";
    }
}
