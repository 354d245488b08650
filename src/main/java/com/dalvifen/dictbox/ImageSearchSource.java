package com.dalvifen.dictbox;

/**
 * The built-in pictures source ("wikipic") of the meaning page.
 */
public class ImageSearchSource extends NullSource {

    public ImageSearchSource(boolean builtin) {
        super("wikipic");
        this.system = builtin;
    }

    @Override
    public String getDisplayName() {
        return "Pictures";
    }
}
