/*
 * Orders SiteInfo entries by name() using the default-locale Collator, not raw character codes.
 */
package com.dalvifen.dictbox.model;

import java.text.Collator;
import java.util.Comparator;

public class NameComparator implements Comparator<SiteInfo> {
    @Override
    public int compare(SiteInfo objSiteItem1, SiteInfo objSiteItem2) {
        return Collator.getInstance().compare(objSiteItem1.name(), objSiteItem2.name());
    }
}
