package com.dalvifen.dictbox.model;

/**
 * A row of the quick-search window's menu (id, icon, label, extra); the row shows the label.
 */
public class MenuEntry {
    public String label;

    public MenuEntry(int id, int icon, String label, String extra) {
        this.label = label;
    }
}
