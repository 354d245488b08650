package com.dalvifen.dictbox.model;

/**
 * An item of a dictionary title's menu: its title, the action (1 move first, 2 up, 3 down,
 * 4 manage dictionaries, 5 more dictionaries, 6 share the meaning) and the dictionary's id.
 */
public class DictMenuItem {
    public String title;
    public int actionType;
    public String dictName;

    public DictMenuItem(String title, int actionType, String dictName) {
        this.title = title;
        this.actionType = actionType;
        this.dictName = dictName;
    }
}
