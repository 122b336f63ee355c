// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): filters that must all match
package com.amazon.clouddrive.model;

import java.util.List;

/**
 * Filters that must all match.
 */
public class QueryAndBlock {

    private List<QueryFilter> mFilters;

    /** @return the filters */
    public List<QueryFilter> getFilters() {
        return mFilters;
    }

    /** @param filters the filters */
    public void setFilters(List<QueryFilter> filters) {
        mFilters = filters;
    }
}
