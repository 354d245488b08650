package com.dalvifen.dictbox.model;

/**
 * One entry of app-config's "db-more-apps": another app of the maker, shown in the drawer's more
 * apps and, when popup-enabled, as the in-house popup whose image is saved under popupId.
 */
public class MoreApp {
    public String title;
    public String bundleId;
    public String iconUrl;
    public String description;
    public String imageUrl;
    public boolean popupEnabled;
    public String popupId;
    public String targetUrl;
}
