/*
 * Base for maps from Indices constants to column names; subclasses fill it through put. Two maps
 * are equal only when they are of the exact same class and hold the same entries, and hashCode is
 * derived from the same map, so the two stay consistent.
 */
package com.sonyericsson.album.aggregator.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class IndicesMap {

    private final Map<Indices, String> mMapping;

    public IndicesMap() {
        mMapping = new HashMap<Indices, String>();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IndicesMap other = (IndicesMap) obj;
        if (mMapping == null) {
            if (other.mMapping != null)
                return false;
        } else if (!mMapping.equals(other.mMapping))
            return false;
        return true;
    }

    public Set<Map.Entry<Indices, String>> getMapping() {
        // Returns the HashMap's live entry-set view rather than a copy; IndexTranslatorArray
        // iterates it to resolve column positions.
        return mMapping.entrySet();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mMapping == null) ? 0 : mMapping.hashCode());
        return result;
    }

    protected void put(Indices column, String value) {
        // Putting a column for an index already present replaces the earlier name.
        mMapping.put(column, value);
    }

}
