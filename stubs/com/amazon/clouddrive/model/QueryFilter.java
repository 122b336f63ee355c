// Stand-in for the Amazon Cloud Drive SDK (not served by any registry): one named filter of a query
package com.amazon.clouddrive.model;

import java.util.List;

/**
 * One named filter of a query and the values it accepts.
 */
public class QueryFilter {

    private final String mName;
    private List<String> mValues;

    /**
     * @param name the filter name
     */
    public QueryFilter(String name) {
        mName = name;
    }

    /** @return the filter name */
    public String getName() {
        return mName;
    }

    /** @return the accepted values */
    public List<String> getValues() {
        return mValues;
    }

    /** @param values the accepted values */
    public void setValues(List<String> values) {
        mValues = values;
    }
}
