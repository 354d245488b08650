/*
 * Orders SiteInfo by sort key in descending order, because the operands are swapped, then breaks
 * ties by NameComparator's ascending name order.
 */
package com.dalvifen.dictbox.model;

import java.util.Comparator;

public class SiteComparator implements Comparator<SiteInfo> {
    @Override
    public int compare(SiteInfo objSiteItem1, SiteInfo objSiteItem2) {
        int sort = objSiteItem2.getSortKey().compareTo(objSiteItem1.getSortKey());
        if (sort == 0) {
            sort = new NameComparator().compare(objSiteItem1, objSiteItem2);
        }
        return sort;

    }
}
