/*
 * Small working replacement of GoogleNavigationDrawerMenu's menu entry (org.arasthel, not served),
 * written for this project from the calls its code makes: one entry of the drawer's list.
 */
package org.arasthel.googlenavdrawermenu.models;

public class NavigationItem {
    /** The entry's id, which the drawer's listener acts on; -1 for the header and the dividers. */
    public int id;
    /** 0 the header, 1 an entry, 2 an app's entry, 3 and 4 dividers. */
    public int type;
    public String title;
    public String iconUrl;
    public int iconRes;
    /** An app entry's store id. */
    public String bundleId;
    /** An app entry's link. */
    public String targetUrl;
    /** The header's second line (the signed-in account). */
    public String subtitle;

    public NavigationItem(int id, int type, String title, String iconUrl, int iconRes) {
        this(id, type, title, iconUrl, iconRes, null, null);
    }

    public NavigationItem(int id, int type, String title, String iconUrl, int iconRes, String bundleId, String targetUrl) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.iconUrl = iconUrl;
        this.iconRes = iconRes;
        this.bundleId = bundleId;
        this.targetUrl = targetUrl;
    }
}
